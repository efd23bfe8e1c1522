/*
 * Shows the app entries of an AppListModel session in a RecyclerView. Each row has a whitelist
 * checkbox, and clicks are passed to an outside listener. The constructor opens the session with
 * this adapter as its callback and takes its first entries. onResume starts the session, and the
 * model's callbacks then swap in rebuilt lists or refresh single rows. Whitelist events refresh
 * the matching row and post a CacheKey on the default EventBus. In sort mode 4, once all sizes are
 * computed, launch counts are read from usage stats and the list is re-sorted by them.
 */
package com.teltator.cleaner.app.adapters;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.models.whitelist.AppListModel;
import com.teltator.cleaner.models.whitelist.WhitelistManager;
import com.teltator.cleaner.values.CacheKey;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements WhitelistManager.WhitelistListener, AppListModel.AppListCallback {
	private final Context context;
	private boolean resumed;
	/**
	 * Set only by onLoadEntriesCompleted, and it lets rebuildList run even when the list is still
	 * empty.
	 */
	private boolean entriesLoaded;
	private EntriesLoadedListener loadedListener;
	private ArrayList<AppListModel.AppEntry> apps;
	private final AppListModel model;
	private final AppListModel.AppListSession session;
	private AppClickListener itemClickListener;
	private int displayMode;
	/**
	 * Starts at -1 so the first setSortMode call with any mode differs and rebuilds. Modes 1 to 4
	 * pick the name, size, date and launch comparators, and any other value falls back to date.
	 */
	private int sortMode = -1;

	public ApplicationsAdapter(AppListModel model, Context context, int displayMode) {
		long start = System.currentTimeMillis();
		this.model = model;
		// The session reports back to this adapter, so every AppListCallback method below is
		// driven by the model.
		session = model.createSession(this);
		this.displayMode = displayMode;
		this.context = context;
		this.apps = session.getEntries();
		Logger.log("xxx", "ApplicationsAdapter cons cost:"+(System.currentTimeMillis() - start));
	}

	public void setItemClickListener(AppClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setLoadedListener(EntriesLoadedListener loadedListener) {
		this.loadedListener = loadedListener;
	}

	/**
	 * Rebuilds only on a real change, and always with flush so even a null query result replaces
	 * the list.
	 */
	public void setSortMode(int mode) {
		if (mode != sortMode) {
			sortMode = mode;
			rebuildList(true);
		}
	}

	/**
	 * Skips the rebuild only when loading has not finished and the current list is non-null but
	 * empty. For example, if apps is empty and entriesLoaded is false, it just logs.
	 */
	public void rebuildList(boolean flush) {
		if (entriesLoaded || apps == null || !apps.isEmpty()) {
			Logger.log("ApplicationsAdapter", "Rebuilding app list...");
			AppListModel.AppSortKeys sortKeys = AppListModel.sortKeys;
			Comparator<AppListModel.AppEntry> sort;
			switch (sortMode) {
				case 1:
					sort = AppListModel.nameComparator;
					break;
				case 2:
					sort = AppListModel.sizeComparator;
					break;
				case 3:
					sort = AppListModel.dateComparator;
					break;
				case 4:
					sort = AppListModel.launchComparator;
					break;
				default:
					sort = AppListModel.dateComparator;
					break;
			}
			ArrayList<AppListModel.AppEntry> newEntries = session.query(sortKeys, sort);
			// With flush false, a null query keeps the current rows. With flush true, apps becomes
			// null and getItemCount reports 0.
			if (newEntries != null || flush) {
				apps = newEntries;
				notifyDataSetChanged();
			}
		} else {
			Logger.log("ApplicationsAdapter", "Don't rebuild the list until all the app entries are loaded");
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_application, parent, false);
		return new AppViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
		onBindViewHolder(holder, position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof AppViewHolder) {
			AppViewHolder viewHolder = (AppViewHolder)holder;
			final AppListModel.AppEntry entry = apps.get(position);
			// Holds the entry's monitor while its fields are read and loadEntryDetails runs on it.
			synchronized (entry) {
				viewHolder.entry = entry;
				if (entry.label != null) {
					viewHolder.nameView.setText(entry.label);
				}
				// Called on every bind, before the icon and size fields are read.
				model.loadEntryDetails(entry);
				if (entry.icon != null) {
					viewHolder.icon.setImageDrawable(entry.icon);
				}
				if (entry.sizeText != null) {
					// setSizeText shows entry.sizeText whenever it is set, so this text is not
					// what the row displays.
					viewHolder.setSizeText("Invalid Size");
					viewHolder.progressBar.setVisibility(View.GONE);
					viewHolder.sizeView.setVisibility(View.VISIBLE);
				} else {
					// The spinner stands in for the size until the entry has size text.
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					viewHolder.sizeView.setVisibility(View.GONE);
				}
				viewHolder.dateView.setText(entry.dateText);
				// The old listener is cleared first so that setting the checked state on a
				// recycled row does not add or remove a whitelist item.
				viewHolder.checkBox.setOnCheckedChangeListener(null);
				// The row's checked state is taken from WhitelistManager, not from the holder's
				// previous state.
				if (WhitelistManager.getInstance(context).isWhitelisted(entry.info.packageName)) {
					if (!viewHolder.checkBox.isChecked()) {
						viewHolder.checkBox.setChecked(true);
					}
				} else if (viewHolder.checkBox.isChecked()) {
					viewHolder.checkBox.setChecked(false);
				}
				viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						final Context context = buttonView.getContext();
						if (context != null && entry.info != null) {
							if (isChecked) {
								WhitelistManager.getInstance(context).addItem(entry.info.packageName);
							} else {
								WhitelistManager.getInstance(context).removeItem(entry.info.packageName);
							}
						}
					}
				});
				// The click reports the entry captured at bind time, not a position looked up
				// later.
				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (itemClickListener != null) {
							itemClickListener.onAppClicked(entry);
						}
					}
				});
			}
		}
	}

	@Override
	public int getItemCount() {
		return apps != null ? apps.size() : 0;
	}
	@Override
	public void onEntryLoadingChanged(boolean enabled) {

	}

	@Override
	public void onReadyForDisplay() {

	}

	@Override
	public void onRebuildComplete(ArrayList<AppListModel.AppEntry> newEntries) {
		// newEntries is dereferenced for the log, so the callback expects a non-null list.
		Logger.log("TRACE", "onRebuildComplete: " + newEntries.size());
		apps = newEntries;
		notifyDataSetChanged();
	}

	@Override
	public void onLoadingStarted() {

	}

	@Override
	public void onPackageSizeChanged(String packageName) {
		Logger.log("ApplicationsAdapter", "onPackageSizeChanged...");
		if (apps != null) {
			for (int i = 0; i < apps.size(); i++) {
				if (apps.get(i).info.packageName.equals(packageName)) {
					notifyItemChanged(i, packageName);
					break;
				}
			}
		}
	}

	@Override
	public void onAllSizesComputed() {
		Logger.log("ApplicationsAdapter", "onAllSizesComputed");
		rebuildList(false);
		loadUsageStats();
		this.notifyDataSetChanged();
	}

	/**
	 * Runs only in sort mode 4 on Lollipop and later. It queries yearly usage stats covering the
	 * past year up to now. If none come back it opens the usage access settings screen, then loops
	 * over the empty list and still sorts.
	 */
	private void loadUsageStats() {
		if (sortMode == 4 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Calendar beginCal = Calendar.getInstance();
			beginCal.add(Calendar.YEAR, -1);
			UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
			List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY,
					beginCal.getTimeInMillis(), System.currentTimeMillis());
			if (stats.size() == 0) {
				context.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
			}
			PackageManager pm = context.getPackageManager();
			for(UsageStats stat : stats){
				// Updated system apps count as user apps, and plain system apps are skipped. A
				// package that is no longer installed is treated as system and skipped too, so
				// info is non-null whenever it is used below.
				boolean isSystemApp = false;
				ApplicationInfo info = null;
				try {
					info = pm.getApplicationInfo(stat.getPackageName(), PackageManager.GET_META_DATA);
					if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
						isSystemApp = false;
					} else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						isSystemApp = true;
					}
				} catch (PackageManager.NameNotFoundException e) {
					isSystemApp = true;
					e.printStackTrace();
				}
				if (!isSystemApp) {
					try {
						// Every entry whose package matches gets the launch count, not just the
						// first.
						for (AppListModel.AppEntry app : apps) {
							if (app.info.packageName.equals(info.packageName)) {
								// The launch count is only reachable through a hidden field
								Class cls = stat.getClass();
								Field field = cls.getDeclaredField("mLaunchCount");
								app.launchCount = field.getInt(stat);
							}
						}
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
			sortApps();
		}
	}

	private void sortApps() {
		// Sorts apps in place by launch count, so apps must be non-null here.
		Collections.sort(apps, AppListModel.launchComparator);
		notifyDataSetChanged();
	}

	@Override
	public void onLoadEntriesCompleted() {
		Logger.log("ApplicationsAdapter", "onLoadEntriesCompleted");
		// The flag is set before rebuildList so its gate lets the rebuild through. The listener
		// fires after the rebuild.
		entriesLoaded = true;
		rebuildList(false);
		if (loadedListener != null) {
			loadedListener.onEntriesLoaded();
		}
	}

	/**
	 * On the first call, or the first after a pause, the sort mode is stored directly without a
	 * change check, then the session is started and a flushed rebuild follows. While already
	 * resumed, the call only changes the sort mode if it differs.
	 */
	public void onResume(int sortMode) {
		final long start = System.currentTimeMillis();
		Logger.log("ApplicationsAdapter", "Resume!  mResumed=" + resumed);
		if (!resumed) {
			resumed = true;
			this.sortMode = sortMode;
			session.start();
			rebuildList(true);
		} else {
			setSortMode(sortMode);
		}
		Logger.log("xxx", "ApplicationsAdapter resume cost:"+(System.currentTimeMillis() - start));
		WhitelistManager.getInstance(context).addListener(this);
	}

	public void onPause() {
		// Pauses the session once, and only if it was resumed.
		if (resumed) {
			resumed = false;
			session.pause();
		}
	}

	/**
	 * Releases the session and stops whitelist notifications to this adapter.
	 */
	public void onDestroy() {
		session.release();
		WhitelistManager.getInstance(context).removeListener(this);
	}

	@Override
	public void onItemAdded(String packageName) {
		if (apps != null) {
			for (int i = 0, len = apps.size(); i < len; i++) {
				AppListModel.AppEntry entry = apps.get(i);
				if (entry.info.packageName.equals(packageName)) {
					notifyItemChanged(i, packageName);
					break;
				}
			}
			EventBus.getDefault().post(new CacheKey());
		}
	}

	@Override
	public void onItemRemoved(String packageName) {
		if (apps != null) {
			for (int i = 0, len = apps.size(); i < len; i++) {
				AppListModel.AppEntry entry = apps.get(i);
				if (packageName == null || entry == null || entry.info == null) {
					notifyItemRemoved(i);
					return;
				} else {
					if (entry.info.packageName.equals(packageName)) {
						notifyItemChanged(i, packageName);
						break;
					}
				}
			}
			EventBus.getDefault().post(new CacheKey());
		}
	}

	@Override
	public void onItemDropped(String packageName) {
		if (apps != null) {
			for (int i = 0, len = apps.size(); i < len; i++) {
				AppListModel.AppEntry entry = apps.get(i);
				if (packageName == null || entry == null || entry.info == null) {
					notifyItemRemoved(i);
					return;
				} else {
					if (entry.info.packageName.equals(packageName)) {
						apps.remove(i);
						notifyItemRemoved(i);
						break;
					}
				}
			}
			EventBus.getDefault().post(new CacheKey());
		}
	}

	public interface AppClickListener {
		void onAppClicked(AppListModel.AppEntry appEntry);
	}

	/**
	 * Caches the row's views. entry is set in onBindViewHolder before setSizeText can use it.
	 */
	public static class AppViewHolder extends RecyclerView.ViewHolder {
		AppListModel.AppEntry entry;
		public ImageView icon;
		public TextView nameView;
		public TextView sizeView;
		public TextView dateView;
		public CheckBox checkBox;
		public ProgressBar progressBar;

		public AppViewHolder(View convertView) {
			super(convertView);
			icon = (ImageView)convertView.findViewById(R.id.app_icon);
			nameView = (TextView)convertView.findViewById(R.id.app_name);
			sizeView = (TextView)convertView.findViewById(R.id.app_size);
			dateView = (TextView)convertView.findViewById(R.id.app_date);
			checkBox = (CheckBox)convertView.findViewById(R.id.check_mark);
			progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
		}

		/**
		 * entry.sizeText takes priority when set. The argument is shown only when the entry has no
		 * size text and size is -1, and in any other case the view keeps its text.
		 */
		public void setSizeText(CharSequence sizeStr) {
			if (entry.sizeText != null) {
				CharSequence str = new SpannableString(entry.sizeText);
				sizeView.setText(str);
				Logger.log("ApplicationsAdapter", "sizeStr = " + str);
			} else if (entry.size == -1) {
				sizeView.setText(sizeStr);
			}
		}
	}

	/**
	 * Called after onLoadEntriesCompleted has run its rebuild.
	 */
	public interface EntriesLoadedListener {
		void onEntriesLoaded();
	}
}
