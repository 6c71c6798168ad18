/*
 * Shows a forum module's statistics on a single card inside a fragment whose layouts and colours
 * follow the app theme. onActivityCreated looks up the module by the id in the arguments and
 * starts LoadStatisticsTask, and the refresh menu item and a result with request code 111 start it
 * again. The task fetches the statistics off the UI thread and turns each non-null count into a
 * StatisticsItem. It then hands the list to a StatisticsCard, which builds one row per item, and
 * fades out the progress bar.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.client.ForumClient.Result;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.StatisticsItem;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.task.AsyncTaskBase;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.Logger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.gamespot.feeds.R;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.prototypes.a_2.a_3;
import it.gmariotti.cardslib.library.prototypes.a_2.c_2;
import it.gmariotti.cardslib.library.prototypes.a_2.d_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment
{
	protected ApplicationContext appContext;
	/**
	 * Read from the fragment arguments; the background fetch and the cache clearing both use this
	 * id.
	 */
	protected long moduleId;
	/**
	 * Looked up once per onActivityCreated; loadStatistics reads its statisticsCache on the task's
	 * background thread.
	 */
	private ForumModule module;
	private LoadStatisticsTask loadTask;
	private CardViewNative statsCard;
	private TextView emptyView;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		appContext = (ApplicationContext) getActivity().getApplicationContext();		
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only an exact "DARK" value picks the dark layout; any other value falls through to the
		// light one.
		if (appContext.settings.theme.PrimaryBgColor.equals("DARK"))
			return inflater.inflate(R.layout.forum_statistics_dark, null);
		else
			return inflater.inflate(R.layout.forum_statistics_light, null);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Bundle.getLong returns 0 when ARG_MODULE_ID is absent, so a missing argument looks up
		// module id 0.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		module = appContext.forumSession.getModule(moduleId);

		statsCard = (CardViewNative)getActivity().findViewById(R.id.card_statistics_stats);
		// The card and the empty view both start hidden, and onPostExecute makes exactly one of
		// them visible.
		statsCard.setVisibility(View.GONE);
		
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		
		loadTask = new LoadStatisticsTask();
		loadTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		// Color.parseColor throws on a malformed colour string; the catch logs it and the icon set
		// by the menu resource stays.
		try
		{
			MenuItem miRefresh = menu.findItem(R.id.menu_refresh);
			int toolbarColor = Color.parseColor(appContext.settings.theme.ActionBarBgColor);
			// A white contrast colour means the toolbar is dark, so the white icon is used, and
			// the black one otherwise.
			if (ColorUtils.getContrastColor(toolbarColor) == Color.WHITE)
				miRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
			else 
				miRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
		} catch (Exception ex)
		{
			Logger.log(ex);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

			case R.id.menu_refresh:
				// Only start a new load when no earlier one is still running
				if (loadTask == null || loadTask.status == AsyncTaskBase.Status.FINISHED)
				{
					loadTask = new LoadStatisticsTask();
					loadTask.execute();
				}
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Starts a fresh load for request code 111 whatever the result code, without checking for
		// a task that is still running.
		if (requestCode == 111)
		{
			loadTask = new LoadStatisticsTask();
			loadTask.execute();
		}
	}

	/**
	 * onPreExecute shows the progress bar, doInBackground calls loadStatistics, and onPostExecute
	 * fills or empties the card and then fades the progress bar out.
	 */
	private final class LoadStatisticsTask extends AsyncTaskBase
	{

		@Override
		protected final void onPreExecute()
		{
			try
			{
				// getView() is null before the view exists; the resulting exception is logged and
				// the bar simply is not shown.
				ProgressBar pr = (ProgressBar) getView().findViewById(R.id.progress);
				pr.setVisibility(View.VISIBLE);
			} catch (Exception ex)
			{
				Logger.log(ex);
			}
		}

		@Override
		protected final Object doInBackground()
		{
			return loadStatistics();
		}

		/**
		 * Cancellation leaves the views as they are.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object resultObj)
		{
			@SuppressWarnings("unchecked")
			Result<ForumStatistics> result = (Result<ForumStatistics>) resultObj;

			// The result is dropped when the fragment is detached, because getString and
			// getActivity need an attached fragment.
			if (!isAdded())
				return;

			// A null result, a failed result or missing data all count as failure, and a toast
			// appears only when there is a non-empty message.
			if (result == null || !result.success || result.data == null)
			{				
				statsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				if (result != null && result.message != null && result.message.length() > 0)
				{
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();					
				}
			}
			else
			{
				// Uses the default locale's grouping, so in an English locale 1234567 becomes
				// "1,234,567".
				DecimalFormat df = new DecimalFormat();
				
				List<StatisticsItem> items = new ArrayList<>();
				// Each non-null count adds one row in this fixed order and a null count is
				// skipped; with only totalPosts and totalOnline set, the card gets two rows.
				if (result.data.totalThreads != null)
				{
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_threads);
					item.value = df.format(result.data.totalThreads);
					items.add(item);
				}
				if (result.data.totalPosts != null)
				{
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_posts);
					item.value = df.format(result.data.totalPosts);
					items.add(item);
				}
				if (result.data.totalMembers != null)
				{
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_members);
					item.value = df.format(result.data.totalMembers);
					items.add(item);
				}
				if (result.data.activeMembers != null)
				{
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.active_members);
					item.value = df.format(result.data.activeMembers);
					items.add(item);
				}
				if (result.data.totalOnline != null)
				{
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_online);
					item.value = df.format(result.data.totalOnline);
					items.add(item);
				}
				if (result.data.guestOnline != null)
				{
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.guest_online);
					item.value = df.format(result.data.guestOnline);
					items.add(item);
				}
				
				// When every count is null, the data is treated like a failure and the empty view
				// is shown.
				if (items.size() > 0)
				{
					StatisticsCard card = new StatisticsCard(appContext);
					card.items = items;
					card.w();
					
					// The first successful load attaches the card with setCard, and later loads
					// pass the new card to a(card) on the same view.
					if (statsCard.getCard() == null)
						statsCard.setCard(card);
					else	
						statsCard.a(card);
					statsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else
				{
					statsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}

			// Runs after both the success and the failure branch, so the progress bar is faded out
			// either way.
			try
			{
				if (getView() != null)
				{
					final ProgressBar pr = (ProgressBar) getView().findViewById(R.id.progress);
					final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					animation.setAnimationListener(new HideProgressListener(pr));
					pr.startAnimation(animation);
				}
			} catch (Exception ex)
			{
				Logger.log(ex);
			}

		}

		/**
		 * Returns null when the fetch throws, and onPostExecute treats that null as a failed load.
		 */
		private Result<ForumStatistics> loadStatistics()
		{
			Result<ForumStatistics> result = null;
			try
			{
				// A module without a statistics cache has its module cache cleared before the
				// fetch; if module itself is null, the exception is logged and null is returned.
				if (module.statisticsCache == null)
					appContext.forumSession.clearModuleCache(moduleId);
				
				result = appContext.forumSession.fetchStatistics(moduleId);
			} catch (Exception ex)
			{
				Logger.log(ex);
			}

			return result;
		}
	}
	
	/**
	 * items must be assigned before c() runs, because c() iterates it to build the rows.
	 */
	public final class StatisticsCard extends a_2
	{
		private List<c_2> rows;		
		List<StatisticsItem> items;
		
		public StatisticsCard(Context context)
		{
			super(context);
		}

		@Override
		protected final i a()
		{
			// imageUrl is not set here, so with it empty the header's a(View) hides the icon view.
			StatisticsCardHeader header = new StatisticsCardHeader(v);
			header.A = getString(R.string.statistics);
			return header;
		}

		@Override
		protected final void b()
		{
			a(false);
		}

		@Override
		protected final List<c_2> c()
		{
			// The row list is rebuilt on each call, and every row gets the same list icon.
			rows = new ArrayList<c_2>();
			for (StatisticsItem item : items)
			{
				StatisticsRow row = new StatisticsRow(this);
				row.label = item.label;
				row.value = item.value;
				row.icon = R.drawable.ic_view_list_grey600_18dp;
				rows.add(row);	
			}
			return rows;
		}

		@Override
		public final View a(c_2 child, View view)
		{
			TextView tvLabel = (TextView) view.findViewById(R.id.row_label);
			TextView tvValue = (TextView) view.findViewById(R.id.row_value);
			ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);

			StatisticsRow row = (StatisticsRow) child;
			tvLabel.setText(row.label);
			// Values longer than 20 characters are cut: a 25-character value shows its first 19
			// characters plus "...", 22 in total.
			if (row.value.length() > 20)
				tvValue.setText(row.value.substring(0,19)+"...");
			else	
				tvValue.setText(row.value);
			ivIcon.setImageResource(row.icon);
			// Tints the icon with a partly transparent blue (alpha 200 of 255) in both themes.
			ivIcon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		public final int d()
		{
			// Picks the row layout by the same "DARK" check that onCreateView uses for the
			// fragment layout.
			if (appContext.settings.theme.PrimaryBgColor.equals("DARK"))
				return R.layout.forum_statistics_cardwithlist_item_dark;
			else
				return R.layout.forum_statistics_cardwithlist_item_light;
		}

		public final class StatisticsCardHeader extends i
		{
			public String imageUrl;
			
			public StatisticsCardHeader(Context context)
			{
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void a(View view)
			{
				// A null view is ignored, and each lookup below is null-checked, so a layout
				// without the icon or the title view is tolerated.
				if (view == null)
					return;

				SimpleDraweeView cardHeaderIco = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (cardHeaderIco != null)
				{
					// TextUtils.isEmpty covers both null and "", and in both cases the icon view
					// is hidden.
					if (TextUtils.isEmpty(imageUrl))
					{
						cardHeaderIco.setVisibility(View.GONE);					
					}
					else
					{
						try
						{						
							// Passing the old controller lets Fresco reuse it for the new request,
							// and animated images do not start playing on their own.
							cardHeaderIco.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
									.setAutoPlayAnimations(false)
							        .setOldController(cardHeaderIco.getController())
							        .build());
						} catch (Exception ex)
						{
							Logger.log(ex);
						}
					}	
				}
				
				TextView cardHeaderTitle = (TextView) view.findViewById(R.id.card_header_title);
				if (cardHeaderTitle != null)
				{
					cardHeaderTitle.setText(A);

					if (appContext.settings.theme.PrimaryBgColor.equals("DARK"))
						cardHeaderTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					else
						cardHeaderTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
				}
			}
		}

		public final class StatisticsRow extends a_3
		{
			public String label;
			public String value;
			public int icon;

			/**
			 * Clicking a row shows its full value in a toast, which is the only place a truncated
			 * value can be seen whole.
			 */
			public StatisticsRow(b_2 parentCard)
			{
				super(parentCard);

				// Set the OnClickListener for this row
				a(new d_2()
				{

					@Override
					public final void a(c_2 clicked)
					{
						StatisticsRow row = (StatisticsRow) clicked;
						
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * A fade-out animation does not keep its end state on its own, so without setting GONE in
	 * onAnimationEnd the bar would reappear once the fade finished.
	 */
	final class HideProgressListener implements Animation.AnimationListener
	{
		private ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar)
		{
			this.progressBar = progressBar;		
		}

		@Override
		public final void onAnimationStart(Animation animation)
		{
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public final void onAnimationEnd(Animation animation)
		{
			progressBar.setVisibility(View.GONE);
		}
	}
}
