/*
 * Declares an Activity subclass that adds no members, so it keeps all of Activity's behaviour
 * unchanged.
 */
package com.solbefen.more;

import android.app.Activity;

public class Interaptor extends Activity{

	
}
