/*
 * Builds and runs the launcher's main options dialog. open creates a dialog holding a scrolling
 * list and a bottom close button, then fills the list with the top-level page. A page method only
 * appends rows. A row's handler clears the list and calls the next page method, which also retags
 * the shared close button so its click knows whether to dismiss, return to the top page or return
 * to the about page. Toggle handlers flip a LauncherActivity field, persist it through
 * PreferencesUtils or the rules object, then rebuild the same page so the labels show the new
 * state. Other rows hand off to a picker or dialog on LauncherActivity and dismiss this one.
 */
package com.selvidex.ap15;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvidex.ap15.utils.ColorType;
import com.selvidex.ap15.utils.Modifier;
import com.selvidex.ap15.utils.ModifierType;
import com.selvidex.ap15.utils.OnTextSizePickerChange;
import com.selvidex.ap15.utils.PreferencesUtils;
import com.selvidex.ap15.utils.Property;
import com.selvidex.ap15.utils.Rule;

import java.util.HashSet;

/**
 * Holds only the font for arrow marks. All page state lives in the views passed between methods
 * and in the LauncherActivity fields they read and write.
 */
public class Menu {
	/**
	 * Loaded once per Menu from the app's assets and applied to each '>' arrow drawn by addOption.
	 */
	private Typeface typeface;

	/**
	 * The font asset is read here, once per Menu instance, not on each call to open.
	 */
	public Menu(final LauncherActivity context) {
		this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/texgyreadventor-bold.otf");
	}

	/**
	 * Secondary page reached from the top page's last row. It offers a further page of store
	 * links, sharing and outside links. The BACK tag makes the close button rebuild the top page.
	 */
	private void addAboutOptions(final LauncherActivity context, final Dialog dialog, final ViewGroup parent,
			final Button closeButton) {
		closeButton.setTag("BACK");
		closeButton.setText(R.string.menu_back);

		// The only row here with an arrow. Its handler moves to addMoreFromOptions, which tags the
		// close button BACK2 so that Back from there returns to this page rather than the top
		// page.
		addOption(context, parent, false, true, false, false, true, context.getString(R.string.menu_more_apps),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						parent.removeAllViews();
						addMoreFromOptions(context, dialog, parent, closeButton);
					}
				});

		addOption(context, parent, false, false, false, false, true, context.getString(R.string.menu_share),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Sends plain text with a fixed subject and a store link. The null chooser
						// title leaves the heading to the system.
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_SUBJECT, "ap15 Launcher");
						i.putExtra(Intent.EXTRA_TEXT,
								"https://play.google.com/store/apps/details?id=com.selvidex.ap15");
						context.startActivity(Intent.createChooser(i, null));
					}
				});

		addOption(context, parent, false, false, false, false, true,
				context.getString(R.string.menu_like_facebook), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						try {
							// Probes for the social app's package: getPackageInfo throws when it
							// is absent, and the catch then opens the web address instead. The
							// catch takes any Exception, so a failure in the first startActivity
							// also falls through to the web address.
							context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
							i.setData(Uri.parse("fb://page/100000000000001"));
							context.startActivity(i);
						} catch (Exception e) {
							i.setData(Uri.parse("https://facebook.com/example-page"));
							context.startActivity(i);
						}
					}
				});

		addOption(context, parent, false, false, false, false, true,
				context.getString(R.string.menu_follow_twitter), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://twitter.com/example-account"));
						context.startActivity(i);
					}
				});

		// Last row of the page, so addSeparator is false and no line follows it.
		addOption(context, parent, false, false, false, false, false,
				context.getString(R.string.menu_share_screenshots), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://photos.example/screenshots"));
						context.startActivity(i);
					}
				});
	}

	/**
	 * Per-app page for context.appLongClicked, which must be non-null. It is reached only from a
	 * row that the top page adds when that field is set, or by rebuilding itself. Each value is a
	 * modifier fetched, or created on demand, by getOrCreateSpecificAppModifier for that app and a
	 * ModifierType.
	 */
	private void addAppOptions(final LauncherActivity context, final Dialog dialog, final ViewGroup parent,
			final Button closeButton) {
		closeButton.setTag("BACK");
		closeButton.setText(R.string.menu_back);

		addOption(context, parent, false, false, false, false, true, context.getString(R.string.menu_color),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The COLOR modifier is fetched or created before the picker opens, so
						// color1 comes from an existing modifier. The menu is dismissed once the
						// picker is asked to draw.
						context.drawColorPicker(false, false, false, false,
								context.rules.getOrCreateSpecificAppModifier(context.appLongClicked,
										ModifierType.COLOR).color1);
						dialog.dismiss();
					}
				});

		// Read once while the page is built. Both the toggle label and the presence of the
		// shadow-color row come from this snapshot, which is why the toggle handler rebuilds the
		// page after changing it.
		final Modifier modifier = context.rules.getSpecificAppModifier(context.appLongClicked, ModifierType.SHADOW);
		addOption(context, parent, false, false, true, modifier != null, true,
				context.getString(R.string.menu_enable_shadow), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Null means no shadow yet, so creating the modifier turns shadow on and
						// removing it turns shadow off.
						if (modifier == null) {
							context.rules.getOrCreateSpecificAppModifier(context.appLongClicked,
									ModifierType.SHADOW);
						} else {
							context.rules.removeSpecificAppModifier(context.appLongClicked, ModifierType.SHADOW);
						}
						parent.removeAllViews();
						addAppOptions(context, dialog, parent, closeButton);
					}
				});

		// Shown only while a shadow modifier exists, so the color row appears and disappears with
		// the toggle after each rebuild.
		if (modifier != null) {
			addOption(context, parent, false, false, false, false, true,
					context.getString(R.string.menu_shadow_color), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							context.drawColorPicker(false, false, false, false,
									context.rules.getOrCreateSpecificAppModifier(context.appLongClicked,
											ModifierType.SHADOW).shadowColor);
							dialog.dismiss();
						}
					});
		}

		addOption(context, parent, false, false, false, false, true, context.getString(R.string.menu_name),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The NAME modifier is fetched or created before the chooser opens, so the
						// chooser is always handed an existing object.
						context.dialogs.openAppNameChooserDialog(context.rules.getOrCreateSpecificAppModifier(
								context.appLongClicked, ModifierType.NAME));
						dialog.dismiss();
					}
				});

		addOption(context, parent, false, false, false, false, true,
				context.getString(R.string.menu_restore_defaults), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.dialogs.openRestoreAppDefaultsDialog();
						dialog.dismiss();
					}
				});

		addOption(context, parent, false, false, false, false, false,
				context.getString(R.string.menu_open_app_info), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the system app-details screen for the app's package. If no
						// activity handles it, the exception is swallowed and the menu still
						// closes.
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", context.appLongClicked.packageName, null));
						try{
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {}
						dialog.dismiss();
					}
				});
	}

	/**
	 * Top page, shown first by open and again whenever Back is pressed on a page tagged BACK. The
	 * CLOSE tag makes the button dismiss the dialog. App rows appear only when
	 * context.appLongClicked is set.
	 */
	private void addMenuOptions(final LauncherActivity context, final Dialog dialog, final ViewGroup parent,
			final Button closeButton) {
		closeButton.setTag("CLOSE");
		closeButton.setText(R.string.menu_close);

		// canRemove gates the remove row. The label is picked three ways: this launcher's own
		// package gets uninstall plus a sad face, a shortcut gets remove shortcut, and anything
		// else gets uninstall. Each label ends with the app name.
		if (context.appLongClicked != null && context.appLongClicked.canRemove) {
			addOption(context, parent, false, false, false, false, true,
					context.appLongClicked.packageName.equals("com.selvidex.ap15") ? context.getString(
							R.string.menu_uninstall) + " " + context.appLongClicked.name + "  :'("
							: context.appLongClicked.shortcut ? context.getString(R.string.menu_remove_shortcut
							) + " " + context.appLongClicked.name : context.getString(R.string.menu_uninstall)
							+ " " + context.appLongClicked.name, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Shortcuts are not uninstalled. They live as entries in the shortcuts
							// string set, and removing the matching entry deletes the shortcut.
							if (context.appLongClicked.shortcut) {
								// Below Android M the shortcut branch does nothing except close
								// the menu.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									HashSet<String> hashSet = (HashSet<String>) context.preferences
											.getStringSet("shortcuts", new HashSet<String>());

									// Each entry is split on AP15_SEPARATOR. Element 0 must equal
									// the package name and element 2 the shortcut id, so an entry
									// built from pkg, a middle field and id7 matches a shortcut of
									// pkg with id id7. The first match wins and the loop stops
									// there.
									String remove = null;
									for (String s : hashSet) {
										String[] elements = s.split("AP15_SEPARATOR");
										if (context.appLongClicked.packageName.equals(elements[0]) &&
												context.appLongClicked.shortcutId.equals(elements[2])) {
											remove = s;
											break;
										}
									}
									// Only when an entry matched is the set saved and the app list
									// refetched and redrawn, which makes the shortcut disappear
									// from the launcher.
									if (remove != null) {
										hashSet.remove(remove);
										PreferencesUtils.saveStringSet(context, "shortcuts", hashSet);
										context.main.fetchApps();
										context.refreshAll();
									}
								}
							} else if (context.main.profileManager.workProfile == null && context.main.profileManager.privateProfile == null) {
								Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
										Uri.parse("package:" + context.appLongClicked.packageName));
								context.startActivity(intent);
							} else {
								Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
										Uri.parse("package:" + context.appLongClicked.packageName));
								intent.putExtra("android.intent.extra.UNINSTALL_ALL_USERS", true);
								context.startActivity(intent);
							}
							// Reached on every path, including the shortcut branch when no entry
							// matched.
							dialog.dismiss();
						}
					});
		}

		if (context.appLongClicked != null) {
			// The label puts the app name in quotes before the preferences text. The arrow marks
			// it as opening a subpage.
			addOption(context, parent, false, true, false, false, true, "\"" + context.appLongClicked.name
					+ "\" " + context.getString(R.string.menu_app_preferences), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							parent.removeAllViews();
							addAppOptions(context, dialog, parent, closeButton);
						}
					});
		}

		addOption(context, parent, false, true, false, false, true,
				context.getString(R.string.menu_preferences_text), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						parent.removeAllViews();
						addTextPreferencesOptions(context, dialog, parent, closeButton);
					}
				});

		addOption(context, parent, false, true, false, false, true, context.getString(R.string.menu_preferences),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						parent.removeAllViews();
						addPreferencesOptions(context, dialog, parent, closeButton);
					}
				});

		addOption(context, parent, false, false, false, false, true, context.getString(R.string.menu_hide_apps),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.dialogs.openHideAppsDialog();
						dialog.dismiss();
					}
				});

		// The PRO badge depends on in-app billing being inactive. This handler opens the rules
		// dialog without checking billing itself.
		addOption(context, parent, !context.inAppBilling.active, false, false, false, true,
				context.getString(R.string.menu_advanced_rules), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.dialogs.openAdvancedRulesDialog();
						dialog.dismiss();
					}
				});

		addOption(context, parent, !context.inAppBilling.active, false, false, false, true,
				context.getString(R.string.menu_background_pattern), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.dialogs.openBackgroundPatternDialog();
						dialog.dismiss();
					}
				});

		// Last row, so it has no separator, and its arrow leads to the about page.
		addOption(context, parent, false, true, false, false, false, context.getString(R.string.menu_more),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						parent.removeAllViews();
						addAboutOptions(context, dialog, parent, closeButton);
					}
				});
	}

	/**
	 * Store-link page reached from the about page. Its BACK2 tag falls to the final branch of the
	 * close button's handler in open, which rebuilds the about page. The button text is not
	 * changed here, so it keeps the Back label that addAboutOptions set.
	 */
	private void addMoreFromOptions(final LauncherActivity context, final Dialog dialog, final ViewGroup parent,
			final Button closeButton) {
		closeButton.setTag("BACK2");

		addOption(context, parent, false, false, false, false, true,
				context.getString(R.string.menu_more_from_stardust_exile), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens a fixed web address, then reports through sendEvent whether one
						// specific package appears in context.main.apps. The scan stops at the
						// first match and reports false if none is found.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://game.example"));
						context.startActivity(i);
						boolean hasSteam = false;
						for (int j = 0; j < context.main.apps.length; j++) {
							if (context.main.apps[j].packageName
									.equals("com.valvesoftware.android.steam.community")) {
								hasSteam = true;
								break;
							}
						}
						context.sendEvent("osd", hasSteam ? "true" : "false");
					}
				});

		addOption(context, parent, false, false, false, false, true,
				context.getString(R.string.menu_more_from_automata), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Store links go through openPlayStore, which falls back to the web store
						// page when no store app handles the market link.
						openPlayStore(context, "com.selvidex.ap46");
					}
				});

		addOption(context, parent, false, false, false, false, true,
				context.getString(R.string.menu_more_from_ap37), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openPlayStore(context, "com.selvidex.ap37");
					}
				});

		addOption(context, parent, false, false, false, false, true,
				context.getString(R.string.menu_more_from_uncomplicated), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openPlayStore(context, "com.uncomplicat.launcher");
					}
				});

		addOption(context, parent, false, false, false, false, false,
				context.getString(R.string.menu_more_from_fuzzy), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openPlayStore(context, "com.selvidex.ap20");
					}
				});
	}

	/**
	 * Appends one clickable row to parent, plus an optional separator after it. showPro adds a PRO
	 * badge right of the title, showButton a '>' arrow at the right edge, and showToggle an on/off
	 * label at the right edge whose state comes from toggleStatus. addSeparator adds a line below
	 * the row. The whole row receives clickListener, not its parts.
	 */
	private void addOption(final LauncherActivity context, final ViewGroup parent, final boolean showPro,
			final boolean showButton, final boolean showToggle, final boolean toggleStatus,
			final boolean addSeparator, final String title, final View.OnClickListener clickListener) {
		RelativeLayout option = new RelativeLayout(context);
		// Spacing is given in dp-like units and scaled by context.main.density. For example 15 at
		// density 2.75 gives 41.25, which rounds to 41 pixels of padding on each side.
		int padding = Math.round(15 * context.main.density);
		option.setPadding(padding, padding, padding, padding);

		TextView textView = new TextView(context);
		textView.setText(title);
		textView.setTextSize(16);
		// The right padding keeps the title clear of the arrow or toggle at the right edge. It is
		// skipped when showPro is set, where the badge follows the title. For example 30 at
		// density 2 leaves a 60-pixel gap.
		if (!showPro && (showToggle || showButton)) {
			textView.setPadding(0, 0, Math.round(30 * context.main.density), 0);
		}
		// A fixed id lets the badge use RIGHT_OF the title. The id only has to be unique among
		// this row's RelativeLayout children.
		textView.setId(1);
		RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		option.addView(textView, textViewLayoutParams);

		if (showPro) {
			TextView pro = new TextView(context);
			pro.setText("PRO");
			pro.setTextSize(12);
			pro.setMaxLines(1);
			pro.setBackgroundResource(R.drawable.rounded_corners);
			RelativeLayout.LayoutParams proLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			proLayoutParams.addRule(RelativeLayout.RIGHT_OF, textView.getId());
			proLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// This margin is in raw pixels and, unlike the other spacing, is not scaled by
			// density.
			proLayoutParams.leftMargin = 10;
			option.addView(pro, proLayoutParams);
		}

		if (showToggle) {
			TextView toggle = new TextView(context);
			// Green text with the on string, or red text with the off string.
			if (toggleStatus) {
				toggle.setText(R.string.menu_toggle_on);
				toggle.setTextColor(Color.rgb(76, 175, 80));
			} else {
				toggle.setText(R.string.menu_toggle_off);
				toggle.setTextColor(Color.rgb(244, 67, 54));
			}
			toggle.setMaxLines(1);
			RelativeLayout.LayoutParams toggleLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The toggle and the arrow both align to the right edge. No caller in this class
			// passes both flags, so they never share a row.
			toggleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			toggleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			option.addView(toggle, toggleLayoutParams);
		}

		if (showButton) {
			TextView button = new TextView(context);
			button.setText(">");
			button.setTextSize(18);
			button.setTypeface(typeface);
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Unlike the toggle, the arrow gets no CENTER_VERTICAL rule, so it sits at the top of
			// the row.
			buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			option.addView(button, buttonLayoutParams);
		}

		option.setClickable(true);
		option.setOnClickListener(clickListener);
		// Rows fill the width and wrap their height. The separator is added after the row so it
		// lands below it in the vertical list.
		parent.addView(option, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		if (addSeparator) {
			addSeparator(context, parent);
		}
	}

	/**
	 * General preferences page. Each toggle, once allowed, flips its LauncherActivity field, saves
	 * it under its preference key, applies any side effect, then clears parent and rebuilds this
	 * page so labels and dependent rows match the new value.
	 */
	private void addPreferencesOptions(final LauncherActivity context, final Dialog dialog,
			final ViewGroup parent, final Button closeButton) {
		closeButton.setTag("BACK");
		closeButton.setText(R.string.menu_back);

		// Saved as hide-system-ui. hideSystemUI or showSystemUI applies the change at once.
		addOption(context, parent, false, false, true, context.shouldHideBars, true,
				context.getString(R.string.menu_hide_system_bars), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.shouldHideBars = !context.shouldHideBars;
						PreferencesUtils.saveBoolean(context, "hide-system-ui", context.shouldHideBars);
						if (context.shouldHideBars) {
							context.hideSystemUI();
						} else {
							context.showSystemUI();
						}
						parent.removeAllViews();
						addPreferencesOptions(context, dialog, parent, closeButton);
					}
				});

		addOption(context, parent, false, false, true, context.enableStatusbarColor, true,
				context.getString(R.string.menu_enable_system_bars_color), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.enableStatusbarColor = !context.enableStatusbarColor;
						PreferencesUtils.saveBoolean(context, "enable-statusbar-color",
								context.enableStatusbarColor);
						context.setStatusbarColor();
						parent.removeAllViews();
						addPreferencesOptions(context, dialog, parent, closeButton);
					}
				});

		// Color row exists only while status bar coloring is enabled, and the rebuild after that
		// toggle adds or removes it.
		if (context.enableStatusbarColor) {
			addOption(context, parent, false, false, false, false, true,
					context.getString(R.string.menu_system_bars_color), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							context.drawColorPicker(false, false, true, false, null);
							dialog.dismiss();
						}
					});
		}

		// Pro-gated: without active billing, the click opens the buy dialog and closes the menu
		// instead of toggling. A change refetches apps and redraws everything.
		addOption(context, parent, !context.inAppBilling.active, false, true, context.enableSearch, true,
				context.getString(R.string.menu_show_search), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (context.inAppBilling.active) {
							context.enableSearch = !context.enableSearch;
							PreferencesUtils.saveBoolean(context, "enable-search", context.enableSearch);
							context.main.fetchApps();
							context.refreshAll();
							parent.removeAllViews();
							addPreferencesOptions(context, dialog, parent, closeButton);
						} else {
							context.dialogs.openBuyProDialog();
							dialog.dismiss();
						}
					}
				});

		// The gesture row depends on enableSearch as read when the page is built.
		if (context.enableSearch) {
			addOption(context, parent, false, false, true, context.enableSearchGesture, true,
					context.getString(R.string.menu_enable_search_gesture), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							context.enableSearchGesture = !context.enableSearchGesture;
							PreferencesUtils.saveBoolean(context, "enable-search-gesture",
									context.enableSearchGesture);
							parent.removeAllViews();
							addPreferencesOptions(context, dialog, parent, closeButton);
						}
					});
		}

		// Offered only on Android P and later. After the toggle, the permissions dialog opens if
		// accessibility permission is missing, whether the option was just turned on or off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			addOption(context, parent, !context.inAppBilling.active, false, true, context.enableLockScreen,
					true, context.getString(R.string.menu_show_lock_screen), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (context.inAppBilling.active) {
								context.enableLockScreen = !context.enableLockScreen;
								PreferencesUtils.saveBoolean(context, "enable-lock-screen",
										context.enableLockScreen);
								context.main.fetchApps();
								context.refreshAll();
								parent.removeAllViews();
								addPreferencesOptions(context, dialog, parent, closeButton);
								if (!context.hasAccessibilityPermissions()) {
									context.dialogs.openAccessibilityPermissionsDialog();
								}
							} else {
								context.dialogs.openBuyProDialog();
								dialog.dismiss();
							}
						}
					});
		}

		// Depends only on enableLockScreen, not on the version check above.
		if (context.enableLockScreen) {
			addOption(context, parent, false, false, true, context.enableLockScreenGesture, true,
					context.getString(R.string.menu_enable_lock_screen_gesture), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							context.enableLockScreenGesture = !context.enableLockScreenGesture;
							PreferencesUtils.saveBoolean(context, "enable-lock-screen-gesture",
									context.enableLockScreenGesture);
							parent.removeAllViews();
							addPreferencesOptions(context, dialog, parent, closeButton);
						}
					});
		}

		addOption(context, parent, false, false, true, context.enableNotificationBarGesture, true,
				context.getString(R.string.menu_enable_notification_bar_gesture),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.enableNotificationBarGesture = !context.enableNotificationBarGesture;
						PreferencesUtils.saveBoolean(context, "enable-notification-bar-gesture",
								context.enableNotificationBarGesture);
						parent.removeAllViews();
						addPreferencesOptions(context, dialog, parent, closeButton);
					}
				});

		addOption(context, parent, false, false, false, false, true,
				context.getString(R.string.menu_background_color), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.drawColorPicker(true, false, false, false, null);
						dialog.dismiss();
					}
				});

		addOption(context, parent, false, false, false, false, true,
				context.getString(R.string.menu_background_image), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens a chooser of wallpaper pickers. The result returns to the activity
						// under READ_PERMISSION_REQUEST_CODE.
						Intent chooser = new Intent(Intent.ACTION_SET_WALLPAPER);
						context.startActivityForResult(Intent.createChooser(chooser,
								context.getString(R.string.menu_select_wallpaper)), LauncherActivity.READ_PERMISSION_REQUEST_CODE);
						dialog.dismiss();
					}
				});

		addOption(context, parent, false, false, false, false, true,
				context.getString(R.string.menu_default_launcher), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// On one manufacturer's devices a vendor preferred-apps screen is tried
						// first, but only if resolveActivity finds a handler. Otherwise the
						// standard home settings screen opens.
						if (Build.MANUFACTURER.equals("HUAWEI")) {
							Intent i = new Intent("com.android.settings.PREFERRED_SETTINGS");
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							if (context.getPackageManager().resolveActivity(i, 0) != null) {
								context.startActivity(i);
								dialog.dismiss();
								return;
							}
						}
						Intent i = new Intent(android.provider.Settings.ACTION_HOME_SETTINGS);
						context.startActivity(i);
						dialog.dismiss();
					}
				});

		// Last row, so no separator follows it.
		addOption(context, parent, false, false, false, false, false,
				context.getString(R.string.menu_restore_defaults), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.dialogs.openRestoreDefaultsDialog();
						dialog.dismiss();
					}
				});
	}

	/**
	 * Adds a one-pixel line in the separator color across the parent's width. Being static, it
	 * needs no Menu instance; open also uses it between the list and the button row.
	 */
	public static void addSeparator(final LauncherActivity context, final ViewGroup parent) {
		View separator = new View(context);
		separator.setBackgroundResource(R.color.separatorColor);
		parent.addView(separator, ViewGroup.LayoutParams.MATCH_PARENT, 1);
	}

	/**
	 * Text appearance page. Most values live in modifiers from context.rules rather than
	 * preferences, so changes are followed by refreshAll and saveRules. Show-notifications is the
	 * exception and is stored as a boolean preference.
	 */
	private void addTextPreferencesOptions(final LauncherActivity context, final Dialog dialog,
			final ViewGroup parent, final Button closeButton) {
		closeButton.setTag("BACK");
		closeButton.setText(R.string.menu_back);

		// The result is dereferenced at once, so this page expects getOneColorModifier to return a
		// modifier.
		final Modifier modifier = context.rules.getOneColorModifier();
		addOption(context, parent, !context.inAppBilling.active, false, true,
				modifier.colorType == ColorType.APP_ICON, true, context.getString(R.string.menu_color_icon),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (context.inAppBilling.active) {
							// Leaving icon coloring switches to a single color reset to the
							// default white. Entering it clears both stored colors.
							if (modifier.colorType == ColorType.APP_ICON) {
								modifier.colorType = ColorType.SINGLE;
								modifier.color1 = TextColorPicker.getDefaultWhiteColor();
							} else {
								modifier.colorType = ColorType.APP_ICON;
								modifier.color1 = null;
								modifier.color2 = null;
							}
							// Redraws before saving, then rebuilds so the toggle and the color row
							// below match the new colorType.
							context.refreshAll();
							context.rules.saveRules();
							parent.removeAllViews();
							addTextPreferencesOptions(context, dialog, parent, closeButton);
						} else {
							context.dialogs.openBuyProDialog();
							dialog.dismiss();
						}
					}
				});

		// The manual color row is hidden while icon coloring is on.
		if (modifier.colorType != ColorType.APP_ICON) {
			addOption(context, parent, false, false, false, false, true,
					context.getString(R.string.menu_color), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							context.drawColorPicker(false, false, false, true,
									context.rules.getOneModifier(ModifierType.COLOR).color1);
							dialog.dismiss();
						}
					});
		}

		addOption(context, parent, false, false, false, false, true, context.getString(R.string.menu_size),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A specific-app rule edits three values, size (stored in min), vertical
						// margin and horizontal margin. Other rules edit four, with max first. The
						// picker calls onChange with a part index into whichever list it was
						// given.
						final Rule rule = context.rules.getOneSizeRule();
						final Modifier oneSizeModifier = context.rules.getOneSizeModifier();
						context.drawTextSizePicker(rule.property == Property.SPECIFIC_APP
								? new String[]{context.getString(R.string.picker_text_size), context.getString(R.string.picker_vertical_text_margin), context.getString(R.string.picker_horizontal_text_margin)}
								: new String[]{context.getString(R.string.picker_max_text_size), context.getString(R.string.picker_min_text_size), context.getString(R.string.picker_vertical_text_margin), context.getString(R.string.picker_horizontal_text_margin)}, rule.property == Property.SPECIFIC_APP
								? new int[]{oneSizeModifier.min, oneSizeModifier.vertical, oneSizeModifier.horizontal}
								: new int[]{oneSizeModifier.max, oneSizeModifier.min, oneSizeModifier.vertical, oneSizeModifier.horizontal}, new OnTextSizePickerChange() {
							// Returns the value actually stored after clamping. For a specific-app
							// rule, part 0 becomes part 1 and sets min; a value of 0 is clamped to
							// 1, and 1 is returned.
							@Override
							public int onChange(int part, int value) {
								// a specific-app rule has no max size entry, so its parts start at min
								if (rule.property == Property.SPECIFIC_APP) {
									part++;
								}
								// max and min are kept at 1 or above. Margins are stored as given,
								// with no clamping.
								if (part == 0) {
									oneSizeModifier.max = value;
									if (oneSizeModifier.max <= 1) {
										oneSizeModifier.max = 1;
									}
								} else if (part == 1) {
									oneSizeModifier.min = value;
									if (oneSizeModifier.min <= 1) {
										oneSizeModifier.min = 1;
									}
								} else if (part == 2) {
									oneSizeModifier.vertical = value;
								} else {
									oneSizeModifier.horizontal = value;
								}
								// keep the other non-specific size modifiers in sync
								for (Rule otherRule : context.rules.rules) {
									// Other size modifiers on non-specific rules copy both
									// margins. Their size is replaced by this min only when their
									// min equals their max. For example, a modifier with 12 and 12
									// becomes 14 and 14 when min is set to 14, while one with 10
									// and 20 keeps its range.
									if (otherRule.property != Property.SPECIFIC_APP) {
										for (Modifier otherModifier : otherRule.modifiers) {
											if (otherModifier.type == ModifierType.SIZE && otherModifier != oneSizeModifier) {
												if (otherModifier.min == otherModifier.max) {
													otherModifier.min = otherModifier.max = oneSizeModifier.min;
												}
												otherModifier.vertical = oneSizeModifier.vertical;
												otherModifier.horizontal = oneSizeModifier.horizontal;
											}
										}
									}
								}
								// The sync loop skips oneSizeModifier, so these reads return the
								// clamped values set above.
								if (part == 0) {
									return oneSizeModifier.max;
								} else if (part == 1) {
									return oneSizeModifier.min;
								} else if (part == 2) {
									return oneSizeModifier.vertical;
								} else {
									return oneSizeModifier.horizontal;
								}
							}
						});
						dialog.dismiss();
					}
				});

		addOption(context, parent, false, false, false, false, true, context.getString(R.string.menu_font),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Hands the FONT modifier from getOneModifier to the font chooser.
						context.dialogs.openSystemFontsChooserDialog(context.rules
								.getOneModifier(ModifierType.FONT));
						dialog.dismiss();
					}
				});

		// Snapshot taken when the page is built. The click handler re-reads the current shadow
		// modifier rather than using this one.
		final Modifier shadowModifier = context.rules.getOneModifier(ModifierType.SHADOW);
		addOption(context, parent, false, false, true, shadowModifier != null, true,
				context.getString(R.string.menu_enable_shadow), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Modifier currentShadowModifier = context.rules.getOneModifier(ModifierType.SHADOW);
						// Turning shadow on builds a SHADOW modifier with defaults and adds it to
						// the first rule, so the rules list must not be empty. Turning it off
						// removes that same object from every rule holding it.
						if (currentShadowModifier == null) {
							currentShadowModifier = new Modifier();
							context.rules.setModifierDefaults(currentShadowModifier, ModifierType.SHADOW, null, null);
							context.rules.rules.get(0).modifiers.add(currentShadowModifier);
							context.refreshAll();
							context.rules.saveRules();
						} else {
							for (Rule rule : context.rules.rules) {
								rule.modifiers.remove(currentShadowModifier);
							}
							context.refreshAll();
							context.rules.saveRules();
						}
						parent.removeAllViews();
						addTextPreferencesOptions(context, dialog, parent, closeButton);
					}
				});

		// The color row follows the snapshot above and is refreshed by the rebuild after each
		// toggle.
		if (shadowModifier != null) {
			addOption(context, parent, false, false, false, false, true,
					context.getString(R.string.menu_shadow_color), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							context.drawColorPicker(false, false, false, false, shadowModifier.shadowColor);
							dialog.dismiss();
						}
					});
		}

		// The separator flag follows showNotifications, so the line appears only when the
		// notification color row follows this one.
		addOption(context, parent, false, false, true, context.showNotifications, context.showNotifications,
				context.getString(R.string.menu_show_notifications), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						context.showNotifications = !context.showNotifications;
						PreferencesUtils.saveBoolean(context, "show-notifications",
								context.showNotifications);
						// With notification access, turning on registers the list-change receiver
						// (with the not-exported flag from Android 13 on) and loads notifications.
						// Turning off hides them and redraws apps and images. Without access,
						// turning on opens the listener settings and closes the menu, leaving the
						// preference saved as on.
						if (context.notificationsAreEnabled()) {
							if (context.showNotifications) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
									context.registerReceiver(context.notificationUpdateReceiver,
											new IntentFilter(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED), Context.RECEIVER_NOT_EXPORTED);
								} else {
									context.registerReceiver(context.notificationUpdateReceiver,
											new IntentFilter(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED));
								}
								context.updateNotifications();
							} else {
								context.hideNotifications();
								context.main.setAppsColors();
								context.main.drawApps(null);
								context.createImageViews();
								context.scrollView.invalidate();
							}
						} else {
							if (context.showNotifications) {
								context.startActivity(new Intent(
										"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
								dialog.dismiss();
								return;
							}
						}
						parent.removeAllViews();
						addTextPreferencesOptions(context, dialog, parent, closeButton);
					}
				});

		// Last possible row, so it has no separator.
		if (context.showNotifications) {
			addOption(context, parent, false, false, false, false, false,
					context.getString(R.string.menu_notifications_color), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							context.drawColorPicker(false, true, false, false, null);
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * Tries the market scheme first. If no activity handles it, the ActivityNotFoundException
	 * leads to the web address for the same package.
	 */
	private void openPlayStore(final LauncherActivity context, final String packageName) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id="
					+ packageName)));
		}

	}

	/**
	 * Builds the dialog as a vertical container holding the scrolling list, a separator and a
	 * bottom row with the close button. The list layout parent and the close button are shared by
	 * every page method, which refills parent and retags the button.
	 */
	public void open(final LauncherActivity context) {
		final LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundResource(R.drawable.dialog_border);

		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				R.style.Ap15DialogTheme);
		builder.setView(container);
		final Dialog dialog = builder.create();

		final ScrollView scrollView = new ScrollView(context);
		// Weight 1 gives the scroll area the container's remaining height beside the button row.
		container.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		final LinearLayout parent = new LinearLayout(context);
		parent.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(parent);

		addSeparator(context, container);

		RelativeLayout lastRow = new RelativeLayout(context);
		final Button closeButton = new Button(context);
		closeButton.setText(R.string.menu_close);
		closeButton.setTag("CLOSE");
		closeButton.setTextColor(ViewsUtils.materialBlue);
		closeButton.setBackground(null);
		closeButton.setTextSize(14);
		int padding20 = Math.round(20 * context.main.density);
		closeButton.setPadding(padding20, padding20, padding20, padding20);
		closeButton.setAllCaps(true);
		// Dispatches on the tag set by the current page. CLOSE dismisses, BACK rebuilds the top
		// page, and any other tag, which in this class is only BACK2, rebuilds the about page.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String tag = (String) view.getTag();
				if (tag.equals("CLOSE")) {
					dialog.dismiss();
				} else if (tag.equals("BACK")) {
					parent.removeAllViews();
					addMenuOptions(context, dialog, parent, closeButton);
				} else {
					parent.removeAllViews();
					addAboutOptions(context, dialog, parent, closeButton);
				}
			}
		});

		RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lastRow.addView(closeButton, closeButtonLayoutParams);
		container.addView(lastRow);

		// The top page is filled before show, so the dialog opens with its rows already in place.
		addMenuOptions(context, dialog, parent, closeButton);

		dialog.show();
	}
}
