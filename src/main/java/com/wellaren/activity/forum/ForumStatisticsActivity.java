/*
 * Hosts the statistics fragment for the module id in the intent, passed on as the fragment's
 * ARG_MODULE_ID argument; a missing extra becomes 0.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.wellaren.activity.BaseActivity;
import com.wellaren.forum.account.ForumStatisticsFragment;

/** The statistics of the module it is started with. */
public class ForumStatisticsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(savedInstanceState, new ForumStatisticsFragment(), getIntent().getLongExtra("ARG_MODULE_ID", 0));
	}
}
