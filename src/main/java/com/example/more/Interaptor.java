/*
 * Declares an Activity subclass that adds nothing to the default Activity behavior.
 */
package com.example.more;

import android.app.Activity;

public class Interaptor extends Activity {

}
