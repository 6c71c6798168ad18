/*
 * Shows a forum module's account screen as two cards: one with account actions such as sign in,
 * sign up, messages, profile and sign out, and one with forum-wide options such as people and
 * statistics. On creation the fragment reads the module id from its arguments, hides both cards
 * and starts a background task that loads the forum info and, if it is absent, the account from
 * stored credentials. When that task finishes, both cards are rebuilt from the module's current
 * state and shown while the progress bar fades out. The refresh menu item and an activity result
 * with request code 111 rerun the load. Tapping a card row starts the matching forum activity with
 * the module id, sign-out clears stored credentials and refreshes the session in the background,
 * and submitted search queries go to the search activity.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.forum.BaseFragment;
import com.wellaren.manager.ForumSession;
import com.wellaren.task.AsyncTaskBase;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.Logger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.gamespot.feeds.R;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	/**
	 * Module id read from the fragment arguments; every launched activity receives it as
	 * ARG_MODULE_ID.
	 */
	protected long moduleId;
	/**
	 * Application-wide context holding settings, the forum session and the credential store; the
	 * cast in onCreate requires the app's Application to be an ApplicationContext.
	 */
	protected ApplicationContext context;
	/**
	 * Card views looked up in the host activity's layout; they stay hidden until the first load
	 * finishes.
	 */
	private CardViewNative accountCard;
	private CardViewNative forumCard;
	/**
	 * Module looked up by moduleId; the cards and the menu read its sign-in state, capabilities
	 * and forum info.
	 */
	private ForumModule forumModule;
	private SearchView searchView;
	protected MenuItem searchItem = null;
	/**
	 * Most recently started load, kept so that refresh can skip starting a second load while one
	 * is still running.
	 */
	private LoadCardsTask loadTask;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// Uses the application context rather than the activity, so activities started from it and
		// its system services are not tied to this fragment's activity.
		this.context = (ApplicationContext) this.getActivity().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// The DARK theme setting picks the dark layout, and any other value picks the light one;
		// the same check picks the row layouts and title colours below.
		if (this.context.settings.theme.PrimaryBgColor.equals("DARK")) {
			// The view is inflated with no parent, so the fragment manager attaches it later.
			view = inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			view = inflater.inflate(R.layout.forum_account_light, null);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = this.getArguments();
		// The fragment must be created with an arguments bundle; getLong yields 0 when
		// ARG_MODULE_ID is missing.
		this.moduleId = args.getLong("ARG_MODULE_ID");
		this.forumModule = this.context.forumSession.getModule(this.moduleId);

		// The cards are found through the activity, which works because the fragment's view is
		// attached by the time onActivityCreated runs.
		this.accountCard = (CardViewNative) this.getActivity().findViewById(R.id.card_account);
		// Both cards are hidden so that nothing shows until LoadCardsTask fills them in
		// onPostExecute.
		this.accountCard.setVisibility(View.GONE);
		this.forumCard = (CardViewNative) this.getActivity().findViewById(R.id.card_forum);
		this.forumCard.setVisibility(View.GONE);
		
		loadTask = new LoadCardsTask();
		loadTask.execute();
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		
		try {
			MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);

			// Search is offered only when the module allows searching or the user is signed in,
			// and only when the host is MainActivity; in every other case the item is hidden.
			if ((this.forumModule.canSearch() || this.forumModule.isSignedIn())
					&& this.getActivity() instanceof MainActivity) {
				searchItem.setVisible(true);
				this.searchView = (SearchView) searchItem.getActionView();
				try {
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_hint));
					// The searchable configuration comes from the host activity's component, so
					// the search view uses whatever that activity declares.
					SearchManager searchManager = (SearchManager) this.context.getSystemService(Context.SEARCH_SERVICE);
					if (searchManager != null) {
						SearchableInfo info = searchManager.getSearchableInfo(this
								.getActivity().getComponentName());
						searchView.setSearchableInfo(info);
					}
					// Registering this fragment as listener routes submits to onQueryTextSubmit
					// below instead of the default searchable intent.
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
				} catch (Exception ex) {
					Logger.log(ex);
				}

				// Icons are matched to the action bar colour: when the contrast colour for its
				// background is white, the white icons are used, and in any other case the black
				// ones; parseColor needs a colour string it can read.
				int contrastColor = ColorUtils
						.getContrastColor(Color.parseColor(this.context.settings.theme.ActionBarBgColor));
				if (contrastColor == Color.WHITE) {
					itemRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
					searchItem.setIcon(R.drawable.ic_search_white_24dp);
				} else {
					itemRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
					searchItem.setIcon(R.drawable.ic_search_black_24dp);
				}

			} else {
				searchItem.setVisible(false);
			}
		} catch (Exception ex) {
			Logger.log(ex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId() ) {
			case R.id.menu_refresh:
				// A new load starts only when none exists or the previous one is FINISHED, so
				// repeated taps never run two loads at once.
				if (loadTask == null
						|| loadTask.status == AsyncTaskBase.Status.FINISHED) {
					loadTask = new LoadCardsTask();
					loadTask.execute();
				}
				break;
			default:
				break;
		}
		// The item is still passed to the superclass, so the host can handle refresh too.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 triggers a reload, and it starts one even when a load is still
		// running.
		if (requestCode == 111) {
			loadTask = new LoadCardsTask();
			loadTask.execute();
		}
	}
	
	/**
	 * Hides the progress bar once its fade-out animation ends, so it stops taking up space instead
	 * of staying in the layout invisible.
	 */
	final class ProgressAnimationListener implements Animation.AnimationListener {
		private ProgressBar progressBar;
		public ProgressAnimationListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Forum card; the header is built in a() and the rows in c(), and each row is rendered by
	 * a(c_2, View).
	 */
	public final class ForumOptionsCard extends a_2 {

		private List<c_2> items;

		public ForumOptionsCard(Context context) {
			super(context);
		}

		@Override
		protected i a() {
			// The header gets the card's v as its context and the forum string as its title; its
			// avatarUrl is not set here, so its icon view is hidden.
			ForumCardHeader header = new ForumCardHeader(this.v);
			header.A = ForumAccountFragment.this.getString(R.string.forum);
			return header;
		}

		@Override
		protected void b() {
			a(false);
		}

		@Override
		protected List<c_2> c() {

			// The list is rebuilt on each call, so each new card reflects the module's state when
			// it was built.
			items = new ArrayList<c_2>();
			boolean canContacts = false;
			// The People row needs forum info that is loaded and not flagged for reload, and then
			// either public people set to "1" or a signed-in user; for example, with info loaded,
			// publicPeople "0" and no sign-in, only Statistics is listed.
			if (ForumAccountFragment.this.forumModule.forumInfo != null && !ForumAccountFragment.this.forumModule.needsReload()) {
				if (ForumAccountFragment.this.forumModule.forumInfo.publicPeople != null
						&&ForumAccountFragment.this.forumModule.forumInfo.publicPeople.equals("1")) {
					canContacts = true;
				} else {
					if (ForumAccountFragment.this.forumModule.isSignedIn()) {
						canContacts = true;
					}
				}
			}
			if (canContacts) {
				ForumOptionItem contactItem = new ForumOptionItem(this);
				contactItem.label = ForumAccountFragment.this.getString(R.string.people);
				contactItem.action = "PEOPLE";
				contactItem.iconRes = R.drawable.ic_group_grey600_48dp;
				items.add(contactItem);
			}
			

			// Statistics is added unconditionally, so this card always has at least one row.
			ForumOptionItem statisticsItem = new ForumOptionItem(this);
			statisticsItem.label = ForumAccountFragment.this.getString(R.string.statistics);
			statisticsItem.action = "STATISTICS";
			statisticsItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
			items.add(statisticsItem);

			return items;
		}

		@Override
		public int d() {
			if (ForumAccountFragment.this.context.settings.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;	
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

		@Override
		public View a(c_2 child, View view) {
			TextView tvLabel = (TextView) view.findViewById(R.id.row_label);
			TextView tvValue = (TextView) view.findViewById(R.id.row_value);
			ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);
			ForumOptionItem childItem = (ForumOptionItem) child;
			tvLabel.setText(childItem.label);
			tvValue.setText(childItem.value);
			ivIcon.setImageResource(childItem.iconRes);
			// Tints each icon with a fixed blue at alpha 200 of 255, so it is drawn partly
			// transparent.
			ivIcon.setColorFilter(Color.argb(200, 60, 178, 239));
			
			return view;
		}

		/**
		 * Row model for the forum card; action holds the key the click handler compares against.
		 */
		public final class ForumOptionItem extends a_2.a_3 {

			public String label;
			public String value;
			public int iconRes;
			public String action;

			public ForumOptionItem(b_2 card) {
				super(card);
				// The click handler compares the clicked row's action string and starts the
				// statistics or people activity for this module; any other action does nothing.
				a(new d_2() {
					@Override
					public void a(c_2 clicked) {
						ForumOptionItem item = (ForumOptionItem) clicked;
						if (item.action.equals("STATISTICS")) {
							Intent intent = new Intent(ForumAccountFragment.this.context,
									ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
							// Starting from the application context works because the activity is
							// launched outside any result flow.
							ForumAccountFragment.this.context.startActivity(intent);
						} else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(ForumAccountFragment.this.context, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
							ForumAccountFragment.this.context.startActivity(intent);
						}
					}
				});
			}
		}

		public final class ForumCardHeader extends i {
			public String avatarUrl;

			public ForumCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void a(View view) {
				// A null view leaves the header unchanged.
				if (view == null)
					return;

				SimpleDraweeView imgView = (SimpleDraweeView) view
						.findViewById(R.id.card_header_ico);
				if (imgView != null) {
					try {
						// An empty or null avatarUrl hides the icon; otherwise the image is loaded
						// from that URL.
						if (TextUtils.isEmpty(avatarUrl)) {
							imgView.setVisibility(View.GONE);
						} else {
							ImageRequest imageRequest = ImageRequestBuilder
									.newBuilderWithSource(
											Uri.parse(avatarUrl))
									.build();
							DraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(imageRequest)
									.setAutoPlayAnimations(false)
									.setOldController(imgView.getController())
									.build();
							imgView.setController(controller);
						}
					} catch (Exception ex) {
						Logger.log(ex);
					}
				}

				TextView mTitleTextView = (TextView) view
						.findViewById(R.id.card_header_title);

				if (mTitleTextView != null) {
					mTitleTextView.setText(A);
					if (ForumAccountFragment.this.context.settings.theme.PrimaryBgColor.equals("DARK")) {
						mTitleTextView.setTextColor(ForumAccountFragment.this.context.getResources()
								.getColor(R.color.theme_dark_title));
					} else {
						mTitleTextView.setTextColor(ForumAccountFragment.this.context.getResources()
								.getColor(R.color.theme_light_title));
					}
				}
			}
		}
	}
	
	/**
	 * Account card; its title and rows depend on whether the module is signed in.
	 */
	public final class AccountCard extends a_2 {

		private List<c_2> items;

		public AccountCard(Context context) {
			super(context);
		}

		@Override
		protected i a() {
			AccountCardHeader header = new AccountCardHeader(this.v);
			// The username becomes the title, and the avatar URL is set, only when the user is
			// signed in and the username is not empty; otherwise the generic account title is used
			// and the default avatar is shown.
			if ((ForumAccountFragment.this.forumModule.isSignedIn() == false) || TextUtils.isEmpty(ForumAccountFragment.this.forumModule.account.username)) {
				header.A = ForumAccountFragment.this.getString(R.string.account);
			} else {
				header.A = ForumAccountFragment.this.forumModule.account.username;
				header.avatarUrl = ForumAccountFragment.this.forumModule.account.avatarUrl;
			}
			return header;
		}

		@Override
		protected void b() {
			a(false);
		}

		@Override
		protected List<c_2> c() {

			items = new ArrayList<c_2>();
			
			// Signed-out users see Sign in, plus Sign up only when forum info is loaded and
			// allowRegistration is "1".
			if (ForumAccountFragment.this.forumModule.isSignedIn() == false) {
				AccountOptionItem item = new AccountOptionItem(this);
				item.label = ForumAccountFragment.this.getString(R.string.sign_in);
				item.action = "SIGNIN";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(item);
			}

			if (ForumAccountFragment.this.forumModule.isSignedIn() == false
					&& (ForumAccountFragment.this.forumModule.forumInfo != null)
					&& ((ForumAccountFragment.this.forumModule.forumInfo.allowRegistration != null)
							&& ForumAccountFragment.this.forumModule.forumInfo.allowRegistration.equals("1"))) {
				AccountOptionItem item = new AccountOptionItem(this);
				item.label = ForumAccountFragment.this.getString(R.string.sign_up);
				item.action = "SIGNUP";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(item);
			}

			// Signed-in rows follow a fixed order: Messages if the module can message,
			// Conversations if it can converse, then Profile and Sign out; for example, canMessage
			// true and canConverse false gives Messages, Profile, Sign out.
			if (ForumAccountFragment.this.forumModule.isSignedIn() && ForumAccountFragment.this.forumModule.canMessage()) {
				AccountOptionItem item = new AccountOptionItem(this);
				item.label = ForumAccountFragment.this.getString(R.string.messages);
				item.action = "MESSAGE";
				item.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(item);
			}

			if (ForumAccountFragment.this.forumModule.isSignedIn() && ForumAccountFragment.this.forumModule.canConverse()) {
				AccountOptionItem item = new AccountOptionItem(this);
				item.label = ForumAccountFragment.this.getString(R.string.conversations);
				item.action = "CONVERSATION";
				item.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(item);
			}

			if (ForumAccountFragment.this.forumModule.isSignedIn()) {
				AccountOptionItem item = new AccountOptionItem(this);
				item.label = ForumAccountFragment.this.getString(R.string.profile);
				item.action = "PROFILE";
				item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
				items.add(item);
			}

			if (ForumAccountFragment.this.forumModule.isSignedIn()) {
				AccountOptionItem item = new AccountOptionItem(this);
				item.label = ForumAccountFragment.this.getString(R.string.sign_out);
				item.action = "SIGNOUT";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(item);
			}

			return items;
		}

		@Override
		public int d() {
			if (ForumAccountFragment.this.context.settings.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;	
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}	
		}

		@Override
		public View a(c_2 child, View view) {
			TextView tvLabel = (TextView) view.findViewById(R.id.row_label);
			TextView tvValue = (TextView) view.findViewById(R.id.row_value);
			ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);
			AccountOptionItem childItem = (AccountOptionItem) child;
			tvLabel.setText(childItem.label);
			tvValue.setText(childItem.value);
			ivIcon.setImageResource(childItem.iconRes);
			ivIcon.setColorFilter(Color.argb(200, 60, 178, 239));
			
			return view;
		}

		public final class AccountOptionItem extends a_2.a_3 {

			public String label;
			public String value;
			public int iconRes;
			public String action;

			public AccountOptionItem(b_2 card) {
				super(card);
				// Dispatches on the row's action string; rows whose action matches no branch do
				// nothing.
				a(new d_2() {
					@Override
					public void a(c_2 clicked) {
						AccountOptionItem item = (AccountOptionItem) clicked;
						if (item.action.equals("MESSAGE")) {
							Intent intent = new Intent(ForumAccountFragment.this.context,
									ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
							ForumAccountFragment.this.context.startActivity(intent);
						} else if (item.action.equals("CONVERSATION")) {
							Intent intent = new Intent(ForumAccountFragment.this.context, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
							ForumAccountFragment.this.context.startActivity(intent);
						} else if (item.action.equals("SETTINGS")) {
							Intent intent = new Intent(ForumAccountFragment.this.context, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
							ForumAccountFragment.this.context.startActivity(intent);
						} else if (item.action.equals("PEOPLE")) {
							Intent intent = new Intent(ForumAccountFragment.this.context, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
							ForumAccountFragment.this.context.startActivity(intent);
						} else if (item.action.equals("PROFILE")) {
							// Profile is opened only while still signed in, passing the account's
							// username and id with the module id.
							if (ForumAccountFragment.this.forumModule.isSignedIn()) {
								Intent intent = new Intent(ForumAccountFragment.this.context, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
								intent.putExtra("ARG_USER_NAME", ForumAccountFragment.this.forumModule.account.username);
								intent.putExtra("ARG_USER_ID", ForumAccountFragment.this.forumModule.account.userId);
								ForumAccountFragment.this.context.startActivity(intent);
							}
						} else if (item.action.equals("SIGNIN")) {
							Intent intent = new Intent(ForumAccountFragment.this.context, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
							// Sign-in and sign-up are started through the host activity with
							// request codes 3 and 7, so their results go to that activity.
							ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
						} else if (item.action.equals("SIGNUP")) {
							Intent intent = new Intent(ForumAccountFragment.this.context, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
							ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
						} else if (item.action.equals("SIGNOUT")) {
							// Sign-out asks for confirmation first; "no" dismisses the dialog and
							// changes nothing.
							new AlertDialog.Builder(ForumAccountFragment.this.getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt))
									.setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Clearing the account and then the stored username
													// and password means the next load finds no account
													// and no stored credentials to reuse.
													ForumAccountFragment.this.forumModule.account = null;
													ForumAccountFragment.this.context.credentialStore.putUsername(ForumAccountFragment.this.forumModule, null);
													ForumAccountFragment.this.context.credentialStore.putPassword(ForumAccountFragment.this.forumModule, null);
													// Refreshes the session login in the background and
													// then clears the session's username and password.
													new AccountRefreshTask().execute();
													((MainActivity)ForumAccountFragment.this.getActivity()).onForumSignOut();
												}

											}).setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null).show();
						}
					}
				});
			}
		}

		public final class AccountCardHeader extends i {
			public String avatarUrl;

			public AccountCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void a(View view) {
				if (view == null)
					return;

				SimpleDraweeView imgView = (SimpleDraweeView) view
						.findViewById(R.id.card_header_ico);
				if (imgView != null) {
					try {
						// An empty avatar URL shows the bundled default avatar for the current
						// theme rather than hiding the icon as the forum header does.
						if (TextUtils.isEmpty(avatarUrl)) {
							ImageRequest imageRequest = null;
							DraweeController controller = null;
							if (ForumAccountFragment.this.context.settings.theme.PrimaryBgColor.equals("DARK")) {
								imageRequest = ImageRequestBuilder
										.newBuilderWithResourceId(R.drawable.default_avatar_dark)
										.build();
								controller = Fresco.newDraweeControllerBuilder()
										.setImageRequest(imageRequest)
										.setAutoPlayAnimations(false)
										.setOldController(imgView.getController())
										.build();
								imgView.setController(controller);
							} else {
								imageRequest = ImageRequestBuilder
										.newBuilderWithResourceId(R.drawable.default_avatar_light)
										.build();
								controller = Fresco.newDraweeControllerBuilder()
										.setImageRequest(imageRequest)
										.setAutoPlayAnimations(false)
										.setOldController(imgView.getController())
										.build();
								imgView.setController(controller);
							}
						} else {
							ImageRequest imageRequest = ImageRequestBuilder
									.newBuilderWithSource(
											Uri.parse(avatarUrl)).build();
							DraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(imageRequest)
									.setAutoPlayAnimations(false)
									.setOldController(imgView.getController())
									.build();
							imgView.setController(controller);
						}
					} catch (Exception ex) {
						Logger.log(ex);
					}
				}

				TextView mTitleTextView = (TextView) view
						.findViewById(R.id.card_header_title);

				if (mTitleTextView != null) {
					mTitleTextView.setText(A);
					if (ForumAccountFragment.this.context.settings.theme.PrimaryBgColor.equals("DARK")) {
						mTitleTextView.setTextColor(ForumAccountFragment.this.context.getResources()
								.getColor(R.color.theme_dark_title));
					} else {
						mTitleTextView.setTextColor(ForumAccountFragment.this.context.getResources()
								.getColor(R.color.theme_light_title));
					}
				}
			}
		}
	}
	
	
	/**
	 * Loads the module's data off the main thread and then rebuilds both cards on it.
	 */
	private final class LoadCardsTask extends AsyncTaskBase {
		@Override
		protected void onPreExecute() {
			try {
				// Shows the progress bar before loading; a failure here, such as the fragment view
				// being gone, is only logged.
				ProgressBar pb = (ProgressBar) ForumAccountFragment.this.getView().findViewById(R.id.progress);
				pb.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				Logger.log(ex);
			}
		}

		@Override
		protected Object doInBackground() {
			// Load all
			return loadAccountData();
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			// Skips the UI work when the fragment is no longer attached, because getString and the
			// card views need an attached fragment.
			if (isAdded() == false) return;

			// The Boolean result is not read here; both cards are built from whatever state the
			// module holds, even after a failed load.
			AccountCard card = new AccountCard(ForumAccountFragment.this.context);
			card.w();
			// The first load sets the card on its view, and later loads pass the new card to
			// a(card) instead.
			if (ForumAccountFragment.this.accountCard.getCard() == null) {
				ForumAccountFragment.this.accountCard.setCard(card);
			} else {
				ForumAccountFragment.this.accountCard.a(card);
			}
			ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);
			
			ForumOptionsCard forumCard = new ForumOptionsCard(ForumAccountFragment.this.context);
			forumCard.w();
			if (ForumAccountFragment.this.forumCard.getCard() == null) {
				ForumAccountFragment.this.forumCard.setCard(forumCard);
			} else {
				ForumAccountFragment.this.forumCard.a(forumCard);
			}
			ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);
			
			// Fade out the progress bar
			try {
				// The fade-out runs only while the fragment view exists, and the listener hides
				// the bar when the animation ends.
				if (getView() != null) {
					ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
					Animation a = AnimationUtils.loadAnimation(ForumAccountFragment.this.getActivity(), R.anim.fade_out_fast);
					a.setAnimationListener(new ProgressAnimationListener(pb));
					pb.startAnimation(a);
				}
			} catch (Exception ex) {
				Logger.log(ex);
			}
		}

		private Boolean loadAccountData() {
			try {
				// Forum info is fetched only when missing, so reloads leave earlier info in place.
				if (ForumAccountFragment.this.forumModule.forumInfo == null) {
					ForumAccountFragment.this.context.forumSession.loadForumInfo(ForumAccountFragment.this.moduleId);
				}

				// When no account is loaded and the session holds no credentials, stored username
				// and password for this module are copied into the session before the account is
				// loaded.
				if (ForumAccountFragment.this.forumModule.account == null) {
					if (ForumAccountFragment.this.context.forumSession.hasCredentials() == false) {
						// Load the stored username & password
						String username = ForumAccountFragment.this.context.credentialStore.getUsername(ForumAccountFragment.this.forumModule);
						String password = ForumAccountFragment.this.context.credentialStore.getPassword(ForumAccountFragment.this.forumModule);
						ForumAccountFragment.this.context.forumSession.saveCredentials(username, password);
					}
					ForumAccountFragment.this.context.forumSession.loadAccount(ForumAccountFragment.this.moduleId);
				}

				return true;
			} catch (Exception e) {
				Logger.log(e);
				return false;
			}
		}
	}
	
	private final class AccountRefreshTask extends AsyncTaskBase {
		private boolean loggedIn;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground() {
			// Refreshes the login for this module, then clears the session's username and password
			// so later loads fall back to the credential store.
			loggedIn = ForumAccountFragment.this.context.forumSession.refreshLogin(ForumAccountFragment.this.moduleId);
			ForumSession session = ForumAccountFragment.this.context.forumSession;
			session.username = null;
			session.password = null;
			return null;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			// Nothing is done with the result; the check only stops work once the fragment is
			// detached.
			if (isAdded() == false) return;
		}
	}


	@Override
	public boolean onClose() {
		// Returning false leaves the search view's default close behaviour in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Starts the search activity with the module id and the submitted query, then collapses
		// the search item.
		Intent searchIntent = new Intent(this.context, ForumSearchActivity.class);
		searchIntent.putExtra("ARG_MODULE_ID", this.moduleId);
		searchIntent.putExtra("ARG_SEARCH_QUERY", query);
		this.context.startActivity(searchIntent);
		searchItem.collapseActionView();
		// Returning true marks the query as handled, so the search view does not also launch its
		// default search.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Text changes are left to the search view's default handling.
		return false;
	}
}
