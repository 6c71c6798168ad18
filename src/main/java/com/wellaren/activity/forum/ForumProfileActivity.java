package com.wellaren.activity.forum;

import com.wellaren.activity.BaseActivity;

/** A screen the account fragment opens; its title comes from the manifest. */
public class ForumProfileActivity extends BaseActivity {
}
