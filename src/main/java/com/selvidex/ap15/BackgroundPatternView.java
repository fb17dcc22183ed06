/*
 * Builds a wallpaper from a list of shape layers (rectangles or circles, solid or gradient,
 * optionally rotated and tiled), previews it behind the launcher and finally sets it as the system
 * wallpaper. Layers live in the shared patterns list, are parsed from a "|"-separated string and
 * are saved back under the "background-pattern" preference. Every edit mutates a Pattern in that
 * list and then calls applyChanges, which rebuilds the whole UI, redraws the bitmap into the
 * preview, saves and marks the wallpaper as needing an update. onClose writes the system wallpaper
 * when needed and releases the bitmap.
 */
package com.selvidex.ap15;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selvidex.ap15.utils.FillType;
import com.selvidex.ap15.utils.OnTextSizePickerChange;
import com.selvidex.ap15.utils.Pattern;
import com.selvidex.ap15.utils.PickerColor;
import com.selvidex.ap15.utils.PreferencesUtils;
import com.selvidex.ap15.utils.ShapeType;

import java.io.IOException;
import java.util.ArrayList;

public class BackgroundPatternView extends ScrollView {

	/**
	 * Used for preferences, dialogs, the value and color pickers, and the scrollView whose
	 * background shows the preview.
	 */
	private LauncherActivity context;
	/**
	 * Real display size from getRealMetrics, so it includes system bars; it sizes the bitmap and
	 * scales every preset.
	 */
	private int width;
	private int height;
	private String[] presetsLabels;
	private String[] presetsPatternsStrings;
	private String[] shapeLabels;
	private String[] fillLabels;
	private ArrayList<Pattern> patterns;
	/**
	 * Set by applyChanges and by Done; onClose writes the system wallpaper only when this is true.
	 */
	private boolean needsToSetRealWallpaper = false;
	private Button doneButton;
	/**
	 * Created lazily in drawPattern at screen size, reused by every redraw, and recycled and
	 * nulled in onClose.
	 */
	private Bitmap bitmap = null;
	
	/**
	 * Color for a newly added layer, and the fallback second color when a layer switches to
	 * gradient.
	 */
	private PickerColor blue;
	
	public BackgroundPatternView(LauncherActivity context) {
		super(context);
		this.context = context;
		Display display = context.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getRealMetrics(metrics);
		
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		
		presetsLabels = new String[] {"Material", "Gradient", "Stripes", "Tartan", "Carbon"};
		// Colors are embedded in the preset strings by concatenation, so their toString output
		// becomes the color field of each serialized layer.
		blue = new PickerColor(Color.parseColor("#0D47A1"), Color.parseColor("#0D47A1"), 1f, 0.2f, 0.45f);
		
		PickerColor black = new PickerColor(Color.BLACK, Color.BLACK, 1f, 0f, 0f);
		PickerColor darkGrey = new PickerColor(Color.parseColor("#333333"), Color.parseColor("#333333"), 1f, 0f, 0.6f);
		PickerColor darkerGrey = new PickerColor(Color.parseColor("#222222"), Color.parseColor("#222222"), 1f, 0f, 0.55f);
		PickerColor darkestGrey = new PickerColor(Color.parseColor("#111111"), Color.parseColor("#111111"), 1f, 0f, 0.5f);
		PickerColor red = new PickerColor(Color.parseColor("#B71C1C"), Color.parseColor("#B71C1C"), 1f, 0.8f, 0.4f);
		PickerColor mediumBlue = new PickerColor(Color.parseColor("#1565C0"), Color.parseColor("#1565C0"), 1f, 0.25f, 0.5f);
		PickerColor lightBlue = new PickerColor(Color.parseColor("#1976D2"), Color.parseColor("#1976D2"), 1f, 0.25f, 0.55f);
		PickerColor brown = new PickerColor(Color.parseColor("#3E2723"), Color.parseColor("#3E2723"), 0.25f, 0.75f, 0.4f);
		PickerColor lightBrown = new PickerColor(Color.parseColor("#EFEBE9"), Color.parseColor("#EFEBE9"), 0.25f, 0.7f, 0.6f);
		
		// Integer division truncates these lengths, e.g. width 1080 gives seventh = ceil(154.3) =
		// 155, seventhSqrt = 620, fifth = 216, tenth = 108, twentieth = 54 and hundredth = 10, so
		// 84*hundredth is 840.
		int middleX = width/2;
		int seventh = (int) Math.ceil(width/7f);
		int seventhSqrt = 4*seventh;
		int fifth = width/5;
		int tenth = width/10;
		int twentieth = width/20;
		int hundredth = width/100;
		int middleY = height/2;
		int thirdY = height/3;
		
		// Each layer string is shape:fill:color(s), followed by seven integers, which the default
		// layer in initViews fills as x, y, width, height, rotation, horizontal repeat and
		// vertical repeat. Carbon uses four rows of tenth by twentieth gradient bricks rotated 90
		// degrees and tiled every tenth across and every fifth down, with alternate rows shifted
		// half a brick. At width 1080 the first row starts at x = -27.
		String carbonPattern = "RECTANGLE:GRADIENT:" + darkerGrey + ":" + darkestGrey + ":" + -twentieth/2 + ":0:" + tenth + ":" + twentieth + ":90:" + tenth + ":" + fifth+ "|" +
				"RECTANGLE:GRADIENT:" + darkerGrey + ":" + darkestGrey + ":" + (twentieth - twentieth/2) + ":" + -twentieth + ":" + tenth + ":" + twentieth + ":90:" + tenth + ":" + fifth+ "|" +
				"RECTANGLE:GRADIENT:" + darkerGrey + ":" + darkestGrey + ":" + -twentieth/2 + ":" + tenth + ":" + tenth + ":" + twentieth + ":90:" + tenth + ":" + fifth+ "|" +
				"RECTANGLE:GRADIENT:" + darkerGrey + ":" + darkestGrey + ":" + (twentieth - twentieth/2) + ":" + (tenth - twentieth) + ":" + tenth + ":" + twentieth + ":90:" + tenth + ":" + fifth;
		
		// Tartan is a full-screen blue base plus light and dark brown bands seventh wide, vertical
		// bands repeating every seventhSqrt across and horizontal bands repeating every
		// seventhSqrt down.
		String tartanPattern = "RECTANGLE:SOLID:" + blue + ":0:0:" + width + ":" + height + ":0:0:0|" +
				"RECTANGLE:SOLID:" + lightBrown + ":" + 3*seventh + ":0:" + seventh + ":" + height + ":0:" + seventhSqrt + ":0|" + 
				"RECTANGLE:SOLID:" + lightBrown + ":0:" + 3*seventh + ":" + width + ":" + seventh + ":0:0:" + seventhSqrt + "|" +
				"RECTANGLE:SOLID:" + brown + ":" + seventh + ":0:" + seventh + ":" + height + ":0:" + seventhSqrt + ":0|" +
				"RECTANGLE:SOLID:" + brown + ":0:" + seventh + ":" + width + ":" + seventh + ":0:0:" + seventhSqrt;
		
		// The first layer is a height-by-width rectangle whose centre is exactly (width/2,
		// height/2). Rotated -90 degrees about that centre, it covers the whole screen, and its
		// horizontal gradient runs vertically. Two height-sized squares rotated -45 and 45 degrees
		// then overlap from the left.
		String materialPattern = "RECTANGLE:GRADIENT:" + darkestGrey + ":" + darkerGrey + ":" + (-height+width)/2 + ":" + (height-width)/2 + ":" + height + ":" + width + ":-90:0:0|"+
				"RECTANGLE:SOLID:" + red + ":" + (-middleY-thirdY) + ":0:" + height + ":" + height + ":-45:0:0|"+
				"RECTANGLE:GRADIENT:" + darkGrey + ":" + darkerGrey + ":" + (-middleY-thirdY) + ":" + -twentieth + ":" + height + ":" + height + ":45:0:0";
		
		// One circle centred on screen with diameter width*2, so its radius equals the screen
		// width. drawPattern puts the second color, darkGrey, at the centre and fades to black at
		// the edge.
		String circlePattern = "CIRCLE:GRADIENT:" + black + ":" + darkGrey + ":" + middleX + ":" + middleY + ":" + width*2 + ":" + width*2 + ":0:0:0";
		
		// Two diagonal stripes, 15 hundredths wide, repeat vertically every 84 hundredths. The
		// second starts 42 hundredths lower, so the colors alternate; with repeatX 0 each layer is
		// a single column.
		String stripesPattern = "RECTANGLE:SOLID:" + blue + ":0:0:" + width + ":" + height + ":0:0:0|"+
				"RECTANGLE:SOLID:" + mediumBlue + ":" + middleX + ":" + -height + ":" + 15*hundredth + ":" + width*2 + ":-45:0:" + 84*hundredth + "|"+
				"RECTANGLE:SOLID:" + lightBlue + ":" + middleX + ":" + (42*hundredth - height) + ":" + 15*hundredth + ":" + width*2 + ":-45:0:" + 84*hundredth;
		
		// Order must match presetsLabels, because both arrays are read with the same index.
		presetsPatternsStrings = new String[] {
				materialPattern,
				circlePattern,
				stripesPattern,
				tartanPattern,
				carbonPattern
		};
		
		// Spinner positions 0 and 1 stand for RECTANGLE/CIRCLE and SOLID/GRADIENT, as the spinner
		// listeners in addPatternView assume.
		shapeLabels = new String[] {context.getString(R.string.background_pattern_rectangle), context.getString(R.string.background_pattern_circle)};
		fillLabels = new String[] {context.getString(R.string.background_pattern_solid), context.getString(R.string.background_pattern_gradient)};

		patterns = new ArrayList<>();
		// With no saved value the string is empty, createPatterns adds nothing, and the preview is
		// plain black.
		String patternValues = context.preferences.getString("background-pattern", "");
		createPatterns(patternValues);
		
		initViews();
	}
	
	private void initViews() {
		// Without active in-app billing, a finger lifted anywhere but on Done opens the buy dialog
		// and consumes the event, so no editing control gets the click. Done still works so the
		// user can leave. The hit rect and the event coordinates are both relative to this
		// container.
		LinearLayout container = new LinearLayout(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && !context.inAppBilling.active) {
					Rect hit = new Rect();
					doneButton.getHitRect(hit);
					if (hit.contains((int) event.getX(), (int) event.getY())) {
						return super.onInterceptTouchEvent(event);
					} else {
						context.dialogs.openBuyProDialog();
						return true;
					}
				}
				return super.onInterceptTouchEvent(event);
			}
		};
		
		container.setOrientation(LinearLayout.VERTICAL);
		// Side padding is 10 density units only when main is at least 480 wide, otherwise 0; the
		// bottom padding reuses the same value.
		int horizontalPadding = Math.round((context.main.getWidth() >= 480 ? 10 : 0) * context.main.density);
		container.setPadding(horizontalPadding, Math.round(context.main.density * 20), horizontalPadding, horizontalPadding);
		
		// Title
		ViewsUtils.addText(context, container, context.getString(R.string.background_pattern_presets), Gravity.CENTER_HORIZONTAL, false, -1).setPadding(0, 20, 0, 10);
		
		// Show presets
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(0, 0, 0, 10);
		GradientDrawable buttonBackground = ViewsUtils.getBackground();
		// A preset is greyed only on exact string equality with the re-serialized current layers,
		// so any edit to the layers ends the match.
		String lastApplied = patternsToString();
		for (int i = 0; i < presetsPatternsStrings.length; i++) {
			final String patternString = presetsPatternsStrings[i];
			Button preset = ViewsUtils.addButton(context, container, presetsLabels[i], false, buttonParams, buttonBackground, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A preset replaces every layer rather than adding to them.
					createPatterns(patternString);
					applyChanges();
				}
			});
			if (presetsPatternsStrings[i].equals(lastApplied)) {
				preset.setTextColor(Color.GRAY);
			}
			preset.setTransformationMethod(null);
			preset.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			preset.setPadding(20, 0, 0, 0);
			// Density 2.75 gives 82.
			int height = (int) (context.main.getDensity() * 30);
			preset.setMinimumHeight(height);
			preset.setHeight(height);
		} 
		
		// Title
		ViewsUtils.addText(context, container, context.getString(R.string.background_pattern_patterns), Gravity.CENTER_HORIZONTAL, false, -1).setPadding(0, 30, 0, 10);
		
		// Show patterns
		for (int i = 0; i < patterns.size(); i++) {
			addPattern(container, patterns.get(i));
		}		
		
		buttonBackground = ViewsUtils.getBackground();
		ViewsUtils.addButton(context, container, context.getString(R.string.background_pattern_add_pattern), false, buttonParams, buttonBackground, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A 400 by 400 square centred on screen, e.g. at x = 340, y = 970 for a 1080 by
				// 2340 display.
				patterns.add(new Pattern("RECTANGLE:SOLID:" + blue + ":" + (width/2-200) + ":" + (height/2-200) + ":400:400:0:0:0"));
				applyChanges();
			}
		});
		
		doneButton = ViewsUtils.addButton(context, container, context.getString(R.string.background_pattern_done), false, buttonParams, buttonBackground, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forces a wallpaper write on close even when no change was applied.
				needsToSetRealWallpaper = true;
				context.dialogs.closeBackgroundPatternDialog();
			}
		});
		
		// Blank space of 93% of main's height lets the content scroll well past the Done button.
		ViewsUtils.addSpace(context, container, Math.round(context.main.getHeight() * 0.93f));
		
		addView(container);
	}

	/**
	 * Wraps one layer's table of controls in a backgrounded card with a 20-pixel bottom margin.
	 */
	private void addPattern(ViewGroup container, final Pattern pattern) {
		LinearLayout containerPattern = new LinearLayout(context);
		containerPattern.setOrientation(LinearLayout.VERTICAL);
		containerPattern.setBackgroundDrawable(ViewsUtils.getBackground());
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 20);
		containerPattern.setLayoutParams(params);
		
		TableLayout table = new TableLayout(context);
		addPatternView(table, pattern);
		containerPattern.addView(table);
		table.setPadding(0, 20, 0, 20);
		
		container.addView(containerPattern);
	}

	/**
	 * Builds six rows for one layer: shape, position, size, repeat, fill and color. Each listener
	 * writes straight into the shared Pattern, and spinner changes rebuild everything through
	 * applyChanges.
	 */
	private void addPatternView(ViewGroup container, final Pattern pattern) {
		float labelProportion = .2f;
		float spinnerProportion = .4f;
		float inputProportion = .4f;
		float removeProportion = .1f;
		
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.width = 0;
		params.weight = .8f;
		
		TableRow row = new TableRow(context);
		ViewsUtils.addText(context, row, context.getString(R.string.background_pattern_shape), Gravity.CENTER_HORIZONTAL, true, labelProportion);
		ViewsUtils.addSpinner(context, row, shapeLabels, pattern.shape == ShapeType.RECTANGLE ? 0 : 1, spinnerProportion, new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Spinners also report their initial selection. Without this check, applyChanges
				// would rebuild the view, the new spinner would report again, and the rebuild
				// would loop.
				if ((position == 0 && pattern.shape != ShapeType.RECTANGLE) || (position == 1 && pattern.shape != ShapeType.CIRCLE)) {
					pattern.shape = position == 0 ? ShapeType.RECTANGLE : ShapeType.CIRCLE;
					if (pattern.shape == ShapeType.CIRCLE) {
						// Circles use width as the diameter, so height is copied to keep it equal;
						// switching back to rectangle then gives a square.
						pattern.height = pattern.width;
					}
					applyChanges();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		}, "1");
		ViewsUtils.addWeightedSpace(context, row, .3f);
		addRemovePattern(pattern, row, removeProportion);
		container.addView(row);
		
		row = new TableRow(context);
		ViewsUtils.addText(context, row, context.getString(R.string.background_pattern_position), Gravity.CENTER_HORIZONTAL, true, labelProportion);
		LinearLayout tableModifiers = new LinearLayout(context);
		tableModifiers.setOrientation(LinearLayout.HORIZONTAL);
		View view = ViewsUtils.addInlineLabelValue(context, tableModifiers, "x ", pattern.x);
		view.setPadding(15, 0, 0, 0);
		ViewsUtils.addInlineLabelValue(context, tableModifiers, " y ", pattern.y);
		// Rotation is hidden for circles because drawPattern never rotates them.
		if (pattern.shape != ShapeType.CIRCLE) {
			ViewsUtils.addInlineLabelValue(context, tableModifiers, " " + context.getString(R.string.background_pattern_rotation).toLowerCase() + " ", pattern.rotation);
		}
		ViewsUtils.addInlineButton(context, tableModifiers, context.getString(R.string.background_pattern_change), false, -1, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker gets two or three fields, and onChange maps field index 0, 1, 2 to x,
				// y, rotation. For circles only indices 0 and 1 exist, so the else branch is
				// reached only for rectangles.
				context.drawTextSizePicker(pattern.shape != ShapeType.CIRCLE ? new String[] {context.getString(R.string.background_pattern_position) + " X", context.getString(R.string.background_pattern_position) + " Y", context.getString(R.string.background_pattern_rotation)} : new String[] {context.getString(R.string.background_pattern_position) + " X", context.getString(R.string.background_pattern_position) + " Y"}, 
						pattern.shape != ShapeType.CIRCLE ? new int[] {pattern.x, pattern.y, pattern.rotation} : new int[] {pattern.x, pattern.y}, new OnTextSizePickerChange() {
					@Override
					public int onChange(int id, int v) {
						if (id == 0) {
							pattern.x = v;
							return pattern.x;
						} else if (id == 1) {
							pattern.y = v;
							return pattern.y;
						} else {
							pattern.rotation = v;
							return pattern.rotation;
						}
					}
				});
				context.dialogs.hideBackgroundPatternDialog();
			}
		});
		row.addView(tableModifiers, params);
		container.addView(row);
		
		row = new TableRow(context);
		ViewsUtils.addText(context, row, context.getString(R.string.background_pattern_size), Gravity.CENTER_HORIZONTAL, true, labelProportion);
		tableModifiers = new LinearLayout(context);
		tableModifiers.setOrientation(LinearLayout.HORIZONTAL);
		view = ViewsUtils.addInlineLabelValue(context, tableModifiers, context.getString(R.string.background_pattern_width).toLowerCase() + " ", pattern.width);
		view.setPadding(15, 0, 0, 0);
		if (pattern.shape != ShapeType.CIRCLE) {
			ViewsUtils.addInlineLabelValue(context, tableModifiers, " " + context.getString(R.string.background_pattern_height).toLowerCase() + " ", pattern.height);
		}
		ViewsUtils.addInlineButton(context, tableModifiers, context.getString(R.string.background_pattern_change), false, -1, new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.drawTextSizePicker(pattern.shape != ShapeType.CIRCLE ? new String[] {context.getString(R.string.background_pattern_width), context.getString(R.string.background_pattern_height)} : 
					new String[] {context.getString(R.string.background_pattern_width)}, pattern.shape != ShapeType.CIRCLE ? new int[] {pattern.width, pattern.height} : new int[] {pattern.width}, new OnTextSizePickerChange() {
					@Override
					public int onChange(int id, int v) {
						if (id == 0) {
							// Sizes below 5 are raised to 5, so entering 0 stores and returns 5.
							// For a circle the height follows the width.
							if (v < 5) v = 5;
							pattern.width = v;
							if (pattern.shape == ShapeType.CIRCLE) {
								pattern.height = v;
							}
							return pattern.width;
						} else {
							if (v < 5) v = 5;
							pattern.height = v;
							return pattern.height;
						}
					}
				});
				context.dialogs.hideBackgroundPatternDialog();
			}
		});
		row.addView(tableModifiers, params);
		container.addView(row);
		
		row = new TableRow(context);
		ViewsUtils.addText(context, row, context.getString(R.string.background_pattern_repeat), Gravity.CENTER_HORIZONTAL, true, labelProportion);
		tableModifiers = new LinearLayout(context);
		tableModifiers.setOrientation(LinearLayout.HORIZONTAL);
		view = ViewsUtils.addInlineLabelValue(context, tableModifiers, "h ", pattern.repeatX);
		view.setPadding(15, 0, 0, 0);
		ViewsUtils.addInlineLabelValue(context, tableModifiers, " v ", pattern.repeatY);
		ViewsUtils.addInlineButton(context, tableModifiers, context.getString(R.string.background_pattern_change), false, -1, new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.drawTextSizePicker(new String[] {context.getString(R.string.background_pattern_repeat_horizontally), context.getString(R.string.background_pattern_repeat_vertically)}, new int[] {pattern.repeatX, pattern.repeatY}, new OnTextSizePickerChange() {
					@Override
					public int onChange(int id, int v) {
						if (id == 0) {
							// The picker keeps each repeat at either 0 or at least the size plus
							// 5. From 0, any positive entry jumps to exactly width + 5, e.g. 405
							// for width 400. When repeat is already on, an entry below width + 5
							// turns it off.
							if (pattern.repeatX == 0 && v > 0) {
								v = pattern.width + 5;
							} else if (v < pattern.width + 5) {
								v = 0;
							}
							pattern.repeatX = v;
							return pattern.repeatX;
						} else {
							if (pattern.repeatY == 0 && v > 0) {
								v = pattern.height + 5;
							} else if (v < pattern.height + 5) {
								v = 0;
							}
							pattern.repeatY = v;
							return pattern.repeatY;
						}
					}
				});
				context.dialogs.hideBackgroundPatternDialog();
			}
		});
		row.addView(tableModifiers, params);
		container.addView(row);
		
		row = new TableRow(context);
		ViewsUtils.addText(context, row, context.getString(R.string.background_pattern_fill), Gravity.CENTER_HORIZONTAL, true, labelProportion);
		ViewsUtils.addSpinner(context, row, fillLabels, pattern.fill == FillType.SOLID ? 0 : 1, spinnerProportion, new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if ((position == 0 && pattern.fill != FillType.SOLID) || (position == 1 && pattern.fill != FillType.GRADIENT)) {
					pattern.fill = position == 0 ? FillType.SOLID : FillType.GRADIENT;
					// A gradient needs color2 in drawPattern, so blue fills it if the layer never
					// had one.
					if (pattern.fill == FillType.GRADIENT && pattern.color2 == null) {
						pattern.color2 = blue;
					}
					applyChanges();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		}, "2");
		
		ViewsUtils.addWeightedSpace(context, row, inputProportion);
		container.addView(row);
		
		row = new TableRow(context);
		ViewsUtils.addText(context, row, context.getString(R.string.background_pattern_color), Gravity.CENTER_HORIZONTAL, true, labelProportion);
		// The hex code is drawn in its own color with a white shadow outline.
		TextView colorContainer = ViewsUtils.addText(context, row, TextColorPicker.intToHex(pattern.color1.color), pattern.color1.color, true, .2f);
	   	colorContainer.setShadowLayer(1.0f, 0, 0, Color.WHITE);
       	colorContainer.setTextSize(10);
		ViewsUtils.addInlineButton(context, row, context.getString(R.string.background_pattern_change), false, inputProportion/2, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The layer's own PickerColor object is handed to the color picker.
				context.drawColorPicker(false, false, false, false, pattern.color1);
				context.dialogs.hideBackgroundPatternDialog();
			}
		});
		if (pattern.fill == FillType.GRADIENT) {
			colorContainer = ViewsUtils.addText(context, row, TextColorPicker.intToHex(pattern.color2.color), pattern.color2.color, true, labelProportion);
	        colorContainer.setShadowLayer(1.0f, 0, 0, Color.WHITE);
	       	colorContainer.setTextSize(10);
			ViewsUtils.addInlineButton(context, row, context.getString(R.string.background_pattern_change), false, inputProportion/2, new OnClickListener() {
				@Override
				public void onClick(View v) {
					context.drawColorPicker(false, false, false, false, pattern.color2);
					context.dialogs.hideBackgroundPatternDialog();
				}
			});	
		} else {
			// A spacer in place of the second swatch keeps the columns of a solid layer aligned
			// with gradient rows.
			ViewsUtils.addWeightedSpace(context, row, inputProportion);
		}
		container.addView(row);
	}

	private void addRemovePattern(final Pattern pattern, ViewGroup container, float proportion) {
		// The remove button appears only when there are several layers, so this UI never removes
		// the last one; otherwise a spacer of the same weight fills the slot.
		if (patterns.size() > 1) {
			ViewsUtils.addInlineButton(context, container, "x", true, proportion, new OnClickListener() {
				@Override
				public void onClick(View v) {
					patterns.remove(pattern);
					applyChanges();
				}
			});
		} else {
			ViewsUtils.addWeightedSpace(context, container, proportion);
		}
	}

	public void applyChanges() {
		// A full rebuild refreshes the shown values, the preset highlighting and the remove
		// buttons, which depend on the layer count, before redrawing the preview and saving.
		removeAllViews();
		initViews();
		drawPattern(true);
		savePatterns();
		needsToSetRealWallpaper = true;
	}
	
	private void createPatterns(String patternValues) {
		// Clearing first makes presets and saved values replace the list. The length check matters
		// because splitting an empty string yields one empty element, which would become a layer.
		patterns.clear();
		if (patternValues.length() > 0) {
			// The pipe is escaped because split takes a regular expression.
			String[] patternsStrings = patternValues.split("\\|");
			for (String patternString : patternsStrings) {
				patterns.add(new Pattern(patternString));
			}
		}
	}
	
	/**
	 * Inverse of createPatterns: joins the layers' strings with "|" and adds no trailing
	 * separator, so an empty list gives "".
	 */
	private String patternsToString() {
		String result = "";
		for (int i = 0; i < patterns.size(); i++) {
			if (i > 0) {
				result += "|";
			}
			result += patterns.get(i).toString();
		}
		return result;
	}

	public void drawPattern(boolean showInView) {
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		
		Canvas canvas = new Canvas(bitmap);
		
		// Layers are drawn over black, so an empty list gives a black wallpaper.
		Paint backPaint = new Paint();
		backPaint.setColor(Color.BLACK);
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backPaint);
		
		for (Pattern pattern : patterns) {
			Paint paint = new Paint();
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(pattern.color1.color);
			if (pattern.fill == FillType.SOLID) {
				paint.setStyle(Paint.Style.FILL);
			}
			int x = pattern.x;
			int y = pattern.y;
			int xIter = 1;
			if (pattern.repeatX != 0) {
				// Tile count reaches the right edge from the start position. For example, x = -27
				// with repeat 108 on width 1080 gives ceil(1107/108) = 11 tiles. A start beyond
				// the edge gives a count of 0 or less, and nothing is drawn. With repeat 0 there
				// is one copy.
				xIter = (int) Math.ceil((float) (width - pattern.x) / pattern.repeatX);
			}
			int yIter = 1;
			if (pattern.repeatY != 0) {
				yIter = (int) Math.ceil((float) (height - pattern.y) / pattern.repeatY);
			}
			for (int i = 0; i < xIter; i++) {
				for (int j = 0; j < yIter; j++) {
					if (pattern.shape == ShapeType.RECTANGLE) {
						if (pattern.fill == FillType.GRADIENT) {
							// A new gradient is made for every tile because its coordinates are
							// absolute; it spans the rectangle's width and turns with the canvas
							// rotation.
							Shader shader = new LinearGradient(x, 0, x + pattern.width, 0, new int[] {pattern.color1.color, pattern.color2.color}, null, Shader.TileMode.CLAMP);
							paint.setShader(shader);
						}
						if (pattern.rotation != 0) {
							canvas.save();
							// Rotation is about the rectangle's own centre, and save/restore stops
							// it from carrying over to later tiles and layers.
							canvas.rotate(pattern.rotation, x + pattern.width/2, y + pattern.height/2);
						}
						canvas.drawRect(x, y, x + pattern.width, y + pattern.height, paint);
						if (pattern.rotation != 0) {
							canvas.restore();
						}
					} else {
						if (pattern.fill == FillType.GRADIENT) {
							// For circles, x and y are the centre, not the top-left corner. The
							// gradient puts color2 at the centre and fades to color1 at radius
							// width/2.
							Shader shader = new RadialGradient(x, y, pattern.width/2, pattern.color2.color, pattern.color1.color, Shader.TileMode.CLAMP);
							paint.setShader(shader);
						}
						canvas.drawCircle(x, y, pattern.width/2, paint);
					}
					// y steps down one repeat per tile and is reset for each new column.
					y += pattern.repeatY;
				}
				x += pattern.repeatX;
				y = pattern.y;
			}
		}
		
		if (showInView) {
			final BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
			// The preview is shown as the launcher scroll view's background, not applied to the
			// system.
			context.scrollView.setBackground(background);
		} else {
			WallpaperManager wm = WallpaperManager.getInstance(context);
			try {
				// A failed write is reported through sendEvent and printed, not rethrown, so
				// closing continues.
				wm.setBitmap(bitmap);
			} catch (IOException e) {
				context.sendEvent("wallpaperIOException2", Log.getStackTraceString(e));
				e.printStackTrace();
			}
		}
	}

	public void onClose() {
		// The preview background is cleared only after the real wallpaper is written. After
		// recycling, a later drawPattern would allocate a new bitmap.
		if (needsToSetRealWallpaper) {
			drawPattern(false);
			context.scrollView.setBackground(null);
		}
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public void savePatterns() {
		// Saved under the same key the constructor reads, so the layers are restored the next time
		// the view opens.
		PreferencesUtils.saveString(context, "background-pattern", patternsToString());
	}

}
