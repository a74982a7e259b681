/*
 * Shows a paged list of forum conversations for one module and lets the user refresh it, start a
 * new conversation or open one. onActivityCreated builds the list with a header spacer and a
 * loading footer, then starts a ConversationLoadTask unless one exists. Each task fetches page + 1
 * and, on success, advances page, appends rows through ConversationAdapter and drops the footer
 * once a short page arrives. Scrolling to the end loads the next page. Refresh, or a result from
 * the new-conversation screen, resets page to -1 and reloads from the start.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.daily.bible.verse.app.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.data.model.ConversationPage;
import app.data.model.ForumConversation;
import app.core.data.forum.ForumModule;
import app.service.ForumService;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * Argument key read in onActivityCreated; the same string is put into the intents started from
	 * the menu.
	 */
	private static final String ARG_MODULE_ID = "ARG_MODULE_ID";

	private ApplicationContext appContext;
	private ListView listView;
	private TextView emptyView;
	private ConversationAdapter adapter;
	private OnConversationSelectedListener listener;
	private long moduleId;
	/**
	 * Most recent load task; the scroll listener and the refresh item start a new one only after
	 * this reports FINISHED.
	 */
	private ConversationLoadTask loadTask;
	/**
	 * Index of the last page loaded successfully, with -1 meaning none, so the next task requests
	 * page 0; only onPostExecute increments it.
	 */
	private int page = -1;
	/**
	 * Rows requested per page, and the threshold for the last page: with 20, 20 and then 7 rows
	 * returned, the third page clears hasMore and the footer is removed.
	 */
	private int pageSize = 20;
	/**
	 * True while further pages may exist; it gates the scroll-triggered load and whether the
	 * loading footer is attached.
	 */
	private boolean hasMore = true;
	private View footerView;
	/**
	 * The scroll listener starts a load only while this is false; onPostExecute sets it false
	 * after a successful page.
	 */
	private boolean loading = false;
	private ForumModule module;

	/**
	 * Sets the progress bar GONE when its fade-out ends, so it stops taking layout space instead
	 * of staying transparent.
	 */
	public class HideProgressAnimationListener implements Animation.AnimationListener {
		ProgressBar progressBar;

		public HideProgressAnimationListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Cached in each row's tag so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		TextView authorView;
		TextView timeView;
		SimpleDraweeView avatarView;
		TextView contentView;
		TextView titleView;
	}

	/**
	 * Binds one ForumConversation per row into the card layout given at construction. getView
	 * reads rows from the list passed to the constructor, the same list the ArrayAdapter base
	 * holds, so addAll and clear on the adapter change what getView sees.
	 */
	private class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		private List<ForumConversation> conversations;
		private int layoutResId;
		private LayoutInflater inflater;
		private ApplicationContext appContext;

		public ConversationAdapter(Context context, int textViewResourceId,
				List<ForumConversation> objects, int layoutResId) {
			// Rows are inflated from layoutResId in getView, not from the resource given to the
			// base class.
			super(context, textViewResourceId, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			conversations = objects;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View view = convertView;

			try {
				ViewHolder holder;

				if (view == null) {
					// Inflated without a parent, so the XML root's layout parameters are not
					// resolved against the ListView.
					view = inflater.inflate(layoutResId, null, false);
					holder = new ViewHolder();
					holder.authorView = view.findViewById(R.id.conversationauthor);
					holder.timeView = view.findViewById(R.id.conversationtime);
					holder.titleView = view.findViewById(R.id.conversationtitle);
					holder.contentView = view.findViewById(R.id.shortcontent);
					holder.avatarView = view.findViewById(R.id.usericon);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}

				ForumConversation conversation = conversations.get(position);

				String creatorName = null;
				String iconUrl = null;
				// participants maps user ids to maps of user fields. The author's entry supplies
				// the avatar URL and a username held as bytes, which new String decodes with the
				// platform default charset.
				if (conversation.participants != null) {
					if (conversation.participants.containsKey(conversation.authorId)) {
						HashMap<String, Object> creator = (HashMap<String, Object>) conversation.participants
								.get(conversation.authorId);

						if (creator.containsKey("icon_url")) {
							iconUrl = (String) creator.get("icon_url");
						}

						if (creator.containsKey("username")) {
							creatorName = new String((byte[]) creator
									.get("username"));
						}
					}

					if (iconUrl != null && iconUrl.length() > 0) {
						Uri uri = Uri.parse(iconUrl);
						AbstractDraweeControllerBuilder imageRequest = Fresco
								.newDraweeControllerBuilder().setUri(uri);
						imageRequest.setAutoPlayAnimations(true);
						// Passing the row's previous controller lets Fresco reuse it when a
						// recycled row is rebound.
						imageRequest.setOldController(holder.avatarView.getController());
						AbstractDraweeController controller = imageRequest.build();
						holder.avatarView.setController(controller);
					} else {
						// No usable icon URL falls back to the bundled avatar that matches the
						// current theme.
						if (appContext.themeManager.isDarkTheme()) {
							holder.avatarView
									.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatarView
									.setImageResource(R.drawable.default_avatar_light);
						}
					}
				}

				// Without a username the raw author id is shown.
				if (creatorName == null) {
					creatorName = conversation.authorId;
				}
				holder.authorView.setText(creatorName);

				Date time = conversation.updateTime;
				if (time != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// Updates from today show only the time and older ones the date, both in the
					// device's default time zone.
					if (DateUtils.isSameDay(time, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(appContext,
								time, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext,
								time, TimeZone.getDefault()));
					}
				} else {
					// Empty text clears a time left over from a recycled row.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));

				} else {
					holder.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
				}

				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				// A binding error is logged and the row is returned as far as it was filled.
				ErrorLogger.log(ex);
			}

			return view;
		}
	}

	// Implement this interface to pass a selected conversation to the caller (activity)
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId,
				String conversationId);
	}

	public ForumConversationBoxFragment() {
	}

	/**
	 * Resolves actionBarSize through the activity's styled attributes. It returns -1 when no
	 * dimension value is found.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		int[] actionBarSizeAttrs = new int[] { R.attr.actionBarSize };

		TypedArray a = getActivity().obtainStyledAttributes(tv.data,
				actionBarSizeAttrs);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();

		return actionBarHeight;
	}

	/**
	 * Fades the bar out and leaves hiding it to HideProgressAnimationListener. It does nothing
	 * when the fragment has no view.
	 */
	private void hideProgress() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation aniFade = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				aniFade.setAnimationListener(new HideProgressAnimationListener(
						progressBar));
				progressBar.startAnimation(aniFade);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	private void openConversation(int position) {
		// position - 1 skips the list header
		ForumConversation forumConversation = adapter.getItem(position - 1);
		// The full conversation is stored in shared forumState; the listener receives only the
		// module id and the conversation id.
		appContext.forumState.selectedConversation = forumConversation;
		listener.onConversationSelected(moduleId, forumConversation.id);
	}

	private void showProgress() {
		try {
			// Unlike hideProgress, there is no view check here; a missing view is caught and
			// logged.
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View rootView = getView();

		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity())
					.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// Relies on appContext having been set in onCreate, which runs earlier in the
			// lifecycle.
			this.moduleId = getArguments().getLong(ARG_MODULE_ID);
			this.module = appContext.forumManager.getForumModule(moduleId);

			emptyView = rootView.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));
			}

			listView = rootView.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// A header as tall as the action bar plus 2 dp offsets the first row. For example, a
			// 168 px bar and 6 px for 2 dp make it 174 px. This header is why openConversation
			// subtracts one from the position.
			View spacer = new View(this.getActivity());
			spacer.setLayoutParams(new ListView.LayoutParams(
					ListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
							+ DimensionUtils.dpToPx(appContext, 2)));
			spacer.setMinimumHeight(getActionBarHeight());
			spacer.setClickable(true);
			listView.addHeaderView(spacer);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					openConversation(position);
				}
			});

			// Fires when the last adapter position is visible, footer included. For example,
			// firstVisibleItem 15 plus 7 visible equals 22 total: one header, 20 rows and the
			// footer. It only replaces a FINISHED task, so the first load has to be started
			// elsewhere.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {

						if ((firstVisibleItem + visibleItemCount) == totalItemCount
								&& loading == false) {
							if (loadTask != null
									&& loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
								loadTask = new ConversationLoadTask();
								loadTask.execute();
							}
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}
			});

			// The footer is added only while more pages may exist; onPostExecute removes it after
			// a short page.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// An existing task means the view was rebuilt while this fragment instance survived.
			// If that task has finished, the kept adapter is reattached and its count decides
			// between the list and the empty text; a task still running fills the view when it
			// completes.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 is the one the menu uses to start ForumNewConversationActivity. Result
		// code 1 clears the rows and reloads from page 0, the same steps as the refresh item.
		if (requestCode == 8) {
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				// A refreshed list pages again, whatever the last load reached.
				if (hasMore == false) {
					hasMore = true;
					footerView = LayoutInflater.from(getActivity()).inflate(
							R.layout.footer_loading, listView, false);
					listView.addFooterView(footerView);
				}

				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement OnConversationSelectedListener; otherwise attaching
			// fails with ClassCastException.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the options-menu callbacks are not delivered to this fragment. appContext,
		// set next, is used by every later callback.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationMenu = menu
					.findItem(R.id.menu_new_conversation);
			// Icons are tinted grey600 on a white action bar background and white otherwise.
			if (ColorUtils.parseColor(appContext.themeManager
					.getThemeStyle().ActionBarBgColor) == Color.WHITE) {
				refreshMenu.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshMenu, R.color.grey600);
				newConversationMenu.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConversationMenu,
						R.color.grey600);
			} else {
				refreshMenu.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshMenu, R.color.white);
				newConversationMenu.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConversationMenu,
						R.color.white);
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Refresh is ignored while a load is still running. Otherwise the rows are cleared,
			// page returns to -1 so the next task fetches page 0, and the footer comes back if
			// paging had ended.
			if (loadTask == null
					|| loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				// A refreshed list pages again, whatever the last load reached.
				if (hasMore == false) {
					hasMore = true;
					footerView = LayoutInflater.from(getActivity()).inflate(
							R.layout.footer_loading, listView, false);
					listView.addFooterView(footerView);
				}

				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		case R.id.menu_new_conversation:
			// Without a signed-in session the sign-in screen opens with no result expected.
			// Otherwise the compose screen opens for a result, which onActivityResult handles.
			if (module.isLoggedIn() == false) {
				Intent intent = new Intent(appContext,
						ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext,
						ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				startActivityForResult(intent, 8);
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Refresh is re-enabled each time the menu is prepared.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
		refreshMenu.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Fetches one page off the main thread and merges it into the list on completion. page is read
	 * in doInBackground but changed only in onPostExecute, after the fetch.
	 */
	private class ConversationLoadTask extends
			BackgroundTask<Void, Void, ForumService.ServiceResult<ConversationPage>> {

		@Override
		public ForumService.ServiceResult<ConversationPage> doInBackground(
				Void... args) {
			try {
				// Asks for the page after the last successful one: page -1 requests 0, and page 2
				// requests 3.
				int conversationPage = page + 1;

				return appContext.forumManager
						.getConversations(moduleId, conversationPage, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			// An exception yields null, which onPostExecute treats as a failed load.
			return null;
		}

		@Override
		public void onPostExecute(ForumService.ServiceResult<ConversationPage> result) {
			// Results arriving after the fragment is detached are dropped.
			if (isAdded() == false) {
				return;
			}

			// Success needs a result, its success flag, its data and a non-null conversation list.
			if (result != null && result.success && result.data != null
					&& result.data.conversations != null) {
				page++;

				// The first successful page creates the adapter around that page's own list. The
				// dark or light card layout is chosen once, from the theme at that moment; later
				// pages are appended.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(
								appContext,
								R.layout.forum_conversation_box,
								result.data.conversations,
								R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(
								appContext,
								R.layout.forum_conversation_box,
								result.data.conversations,
								R.layout.forum_conversation_box_card_light);
					}

					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);

					// The adapter is reattached if the ListView currently has none.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// A page shorter than pageSize counts as the last one. A full final page leaves
				// hasMore set, so one more request returns an empty page, and that ends paging.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (hasMore == false) {
					listView.removeFooterView(footerView);
				}

				if (adapter != null && adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// After the first page, the list moves to the first row below the header.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;

				hideProgress();
			} else {
				// Conversations already shown stay when a later page fails.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// The server's message is shown when it has one; otherwise the generic error
				// string is shown.
				String errorMsg = "";
				if (result != null && result.message != null
						&& result.message.length() > 0) {
					errorMsg = result.message;
				} else {
					errorMsg = getString(R.string.standard_error_message);
				}

				Toast.makeText(ForumConversationBoxFragment.this.getActivity(),
						errorMsg, Toast.LENGTH_LONG).show();
			}

			hideProgress();
		}

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}
}
