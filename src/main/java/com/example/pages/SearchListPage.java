/*
 * An empty support-library Fragment with no views, state or behaviour of its own.
 */
package com.example.pages;

import android.support.v4.app.Fragment;

public class SearchListPage extends Fragment {

}
