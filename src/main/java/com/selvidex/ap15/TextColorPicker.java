/*
 * Draws an on-screen text color picker and turns touches on it into stored colors for four
 * targets: the solid wallpaper color, the notification color, the status bar color, or a
 * PickerColor passed in by the caller. The boolean flags pick the target, in the order wallpaper,
 * notification, status bar, then the passed PickerColor. The constructor loads the three stored
 * color sets. drawColorPicker then paints a vertical base bar, a horizontal luminosity bar, a
 * transparency bar and a hex label onto the launcher's page canvases. onTextColorPickerTouch maps
 * a touch to one of these bars and remembers it in previousBarTouched so later move events keep
 * editing it. It then updates the matching fields, and saveAndApplyColor writes them to
 * SharedPreferences and applies them.
 */
package com.selvidex.ap15;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;

import com.selvidex.ap15.utils.App;
import com.selvidex.ap15.utils.PickerColor;
import com.selvidex.ap15.utils.PreferencesUtils;
import com.selvidex.ap15.utils.Rule;
import com.selvidex.ap15.utils.ScaledCanvas;

import java.io.IOException;

/**
 * Each color is kept as a base color and its position on the base bar, a luminosity color and its
 * position on the luminosity bar, and, except for the wallpaper, an opacity. All positions are
 * fractions from 0 to 1.
 */
public class TextColorPicker {

    /**
     * Used to open the hex dialog, read the rule list, refresh the screen and reapply the status
     * bar color.
     */
    private LauncherActivity launcher;
    private PackageManager packageManager;
    /**
     * Supplies the screen size, the top bar height, the page canvases and bitmaps, and the
     * preferences.
     */
    private MainApplication main;

    /**
     * paint draws only the gradient bars, and each bar replaces its shader before drawing.
     */
    private Paint paint, backgroundPaint, backgroundStrokePaint;
    private Paint circlePaint;
    private TextPaint textPaint;

    private int wallpaperColor, wallpaperBaseColor;
    private float wallpaperColorPos, wallpaperBaseColorPos;
    private int notificationColor, notificationBaseColor, notificationLuminosityColor;
    private float notificationBaseColorPos, notificationLuminosityColorPos, notificationOpacity;
    private int statusbarColor,statusbarBaseColor, statusbarLuminosityColor;
    private float statusbarBaseColorPos, statusbarLuminosityColorPos, statusbarOpacity;

    /**
     * Index 1 is overwritten with the current base color before each luminosity bar draw, so the
     * bar runs black, base, white. This matches the touch math, where the left half darkens the
     * base and the right half lightens it.
     */
    private int[] luminosityColors = {Color.BLACK, Color.WHITE, Color.WHITE};
    /**
     * Top-to-bottom stops of the base bar. Touching the top picks index 0 and the bottom picks the
     * last entry. setColorByHex maps entry i to position i/(length-1), which is steps of 1/6 for
     * these seven entries.
     */
    private int[] colors = {
    		Color.BLACK, Color.BLUE, Color.CYAN, Color.GREEN,
    		Color.YELLOW, Color.RED, Color.MAGENTA
    };
    /**
     * colorBarBottom is set by drawColorPicker and read by drawTransparencyBar, so the
     * transparency bar sits correctly only after drawColorPicker has run for the same scroll
     * position.
     */
    private int colorBarWidth, colorBarBottom;
    private int colorHexWidth, colorHexHeight;

    /**
     * Kept between the down event and the following move events, so a drag that leaves a bar's
     * touch area keeps editing the bar it started on.
     */
    private int previousBarTouched = -1; // -1 none, 0 luminosity, 1 opacity/transparency, 2 base

    /**
     * The fields must be loaded from preferences before any draw or touch call reads them. factor
     * scales the bar thickness and text size to the screen density.
     */
    public TextColorPicker(MainApplication main, LauncherActivity launcher, float factor) {
        this.main = main;
        this.launcher = launcher;
        packageManager = launcher.getPackageManager();
        // Bar thickness in pixels. Marker circles use twice this as their radius.
        colorBarWidth = Math.round(5 * factor);

        loadWallpaperColor();
        loadNotificationTextColor();
        loadStatusBarTextColor();
        
        paint = new Paint();
        
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(2);
        circlePaint.setAntiAlias(true);

        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(Math.round(14 * factor));
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.GRAY);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0x99000000);

        backgroundStrokePaint = new Paint();
        backgroundStrokePaint.setStyle(Paint.Style.STROKE);
        backgroundStrokePaint.setColor(Color.GRAY);

        Rect bounds = new Rect();
        // Measured once on a full-length label so the hex background box keeps the same size
        // whatever value is shown.
        textPaint.getTextBounds("#FFFFFFFF", 0, 9, bounds);
        colorHexWidth = bounds.width();
        colorHexHeight = bounds.height();
    }
    
    /**
     * Vertical base bar near the right edge. startY is relative to the current page (scrollY
     * modulo page height) and leaves the top bar plus one padding free. Example with a 1080 wide
     * screen: padding 90, so the bar spans x 990 to 990+colorBarWidth.
     */
    private void drawColorBar(int scrollY) {
    	int padding = main.getWidth()/12,
    		startY = (scrollY%main.getHeight())+main.getTopBarSize()+padding,
    		endY = startY+main.getHeight()-main.getTopBarSize()-(padding*2),
    		startX = main.getWidth()-padding,
    		endX = startX+colorBarWidth;
    	// The gradient line runs from (0,startY) to (1,endY), which is nearly vertical, so the
    	// colors change along the bar's height.
    	drawGradientBar(0, startY, 1, endY, colors, startX, startY, endX, endY, scrollY);
    }
    
    /**
     * Draws a filled marker in the paint's current color, then a white outline. This leaves the
     * paint white, so callers must set the marker color again before every call. When the picker
     * straddles two pages, the same circle is also drawn on the next page, shifted up by one
     * screen height.
     */
    private void drawColorCircle(Paint paint,
                                Canvas canvas,
                                Canvas nextPageCanvas,
                                int screenHeight,
                                float cx,
                                float cy) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, colorBarWidth*2, paint);
        if(!canvas.equals(nextPageCanvas)) {
            nextPageCanvas.drawCircle(cx, cy-screenHeight, colorBarWidth*2, paint);
        }

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, colorBarWidth*2, paint);
        if(!canvas.equals(nextPageCanvas)) {
            nextPageCanvas.drawCircle(cx, cy-screenHeight, colorBarWidth*2, paint);
        }
    }

    /**
     * anchorX is the text's center and anchorY its baseline. The box adds half the text height of
     * margin on each side and one and a half heights above the baseline. Example: width 200,
     * height 20, anchor (540,1500) gives a box from (430,1470) to (650,1510).
     */
    private void drawColorHex(Canvas canvas,
                              Canvas nextPageCanvas,
                              int anchorX,
                              int anchorY,
                              int screenHeight,
                              int pickedTextColor)
    {
        String colorHex = intToHex(pickedTextColor);

        int startX = anchorX-(colorHexWidth/2)-(colorHexHeight/2),
            startY = anchorY-(colorHexHeight)-(colorHexHeight/2),
            endX = anchorX+(colorHexWidth/2)+(colorHexHeight/2),
            endY = anchorY+(colorHexHeight/2);

        canvas.drawRect(startX, startY, endX, endY, backgroundPaint);
        canvas.drawRect(startX, startY, endX, endY, backgroundStrokePaint);
        if(!canvas.equals(nextPageCanvas)) {
            nextPageCanvas.drawRect(startX, startY-screenHeight, endX, endY-screenHeight, backgroundPaint);
            nextPageCanvas.drawRect(startX, startY-screenHeight, endX, endY-screenHeight, backgroundStrokePaint);
        }

        canvas.drawText(colorHex, anchorX, anchorY, textPaint);
        if(!canvas.equals(nextPageCanvas)) {
            nextPageCanvas.drawText(colorHex, anchorX, anchorY - screenHeight, textPaint);
        }
    }

    /**
     * The first two point pairs define the gradient line and the bar coordinates define the filled
     * rectangle. The gradient endpoints are divided by the page's scale, while the rectangle is
     * passed in page coordinates to the ScaledCanvas.
     */
    private void drawGradientBar(float startX,
                                 float startY,
                                 float endX,
                                 float endY,
                                 int[] gradientColors,
                                 float barStartX,
                                 float barStartY,
                                 float barEndX,
                                 float barEndY,
                                 int scrollY)
    {
        // The page index is the scroll offset divided by the page height. The next page index is
        // clamped to the last canvas, so on the final page both refer to the same canvas and the
        // second draw is skipped.
        ScaledCanvas canvas = main.getCanvas()[scrollY/main.getHeight()];
        ScaledCanvas nextPageCanvas = main.getCanvas()[Math.min((scrollY+main.getHeight())/main.getHeight(),
                                                                main.getCanvas().length-1)];

        
        // MIRROR makes the gradient reflect back beyond its endpoints instead of stopping at the
        // end colors.
        LinearGradient gradientShader = new LinearGradient(
                                                startX/canvas.scale,
                                                startY/canvas.scale,
                                                endX/canvas.scale,
                                                endY/canvas.scale,
                                                gradientColors,
                                                null,
                                                Shader.TileMode.MIRROR
        );
        paint.setShader(gradientShader);
        canvas.drawRect(barStartX,
                        barStartY,
                        barEndX,
                        barEndY,
                        paint);
        // The second page sees the same bar shifted up by one screen height, so both the gradient
        // line and the rectangle are offset by getHeight() there.
        if(!canvas.equals(nextPageCanvas)) {
            gradientShader = new LinearGradient(
                                                    startX/nextPageCanvas.scale,
                                                    (startY-main.getHeight())/nextPageCanvas.scale,
                                                    endX/nextPageCanvas.scale,
                                                    (endY-main.getHeight())/nextPageCanvas.scale,
                                                    gradientColors,
                                                    null,
                                                    Shader.TileMode.MIRROR
            );
            paint.setShader(gradientShader);
            nextPageCanvas.drawRect(barStartX,
                                    barStartY-main.getHeight(),
                                    barEndX,
                                    barEndY-main.getHeight(),
                                    paint);
        }
    }

    /**
     * Horizontal bar at the bottom of the picker area, colorBarWidth tall and ending at endY.
     * Example with width 1080: padding 90 and x from 90 to 900. The touch code maps taps across
     * this same x range.
     */
    private void drawLuminosityBar(int scrollY) {
    	int padding = main.getWidth()/12,
    		startX = padding,
    		endX = main.getWidth()-(padding*2),
    		startY = (scrollY%main.getHeight())+main.getTopBarSize()+padding,
    		endY = startY+(main.getHeight()-main.getTopBarSize()-(padding*2));
        // The gradient line runs from (startX,0) to (endX,1), so the colors change horizontally
        // across the bar.
        drawGradientBar(
                startX,
                0,
                endX,
                1,
                luminosityColors,
                startX,
                endY-colorBarWidth,
                endX,
                endY,
                scrollY
        );
    }

    /**
     * Uses the same x range as the luminosity bar, placed two paddings above colorBarBottom. The
     * caller passes the luminosity color fully opaque then fully transparent, so the left end
     * means opacity 1 and the right end opacity 0.
     */
    private void drawTransparencyBar(int scrollY, int[] gradientColors) {
        int padding = main.getWidth()/12,
                startX = padding,
                endX = main.getWidth()-(padding*2),
                endY = colorBarBottom-(padding*2);
        drawGradientBar(
                startX,
                0,
                endX,
                1,
                gradientColors,
                startX,
                endY-colorBarWidth,
                endX,
                endY,
                scrollY
        );
    }

    /**
     * updateColor is run on each fresh instance before it is returned, as saveAndApplyColor does
     * after edits to a passed PickerColor.
     */
    public static PickerColor getDefaultBlackColor() {
        PickerColor defaultBlackColor = new PickerColor(
                Color.argb(255, 0, 136, 255),
                Color.argb(255, 0, 0, 0),
                0.75F,
                0.25F,
                0F
        );
        defaultBlackColor.updateColor();
        return defaultBlackColor;
    }

    public static PickerColor getDefaultWhiteColor() {
        PickerColor defaultWhiteColor = new PickerColor(
                Color.argb(255, 0, 136, 255),
                Color.argb(255, 187, 221, 255),
                0.5F,
                0.25F,
                0.85F
        );
        defaultWhiteColor.updateColor();
        return defaultWhiteColor;
    }
    /**
     * A separate literal with alpha 128, not read from getDefaultWhiteColor.
     */
    public static int getDefaultWhiteColorInt() {
        return Color.argb(128, 187, 221, 255);
    }

    /**
     * Linear interpolation rounded to the nearest pixel. Example: start 90, end 900 and 0.25 give
     * round(292.5) = 293.
     */
    private int getInteger(int start, int end, float percentage) {
    	return Math.round(start+((end-start)*percentage));
    }

    /**
     * Inverse of getInteger, not clamped. Positions outside the range give values below 0 or above
     * 1, which is why the touch code handles both ends before calling it.
     */
    private float getPercentage(int start, int end, int pos) {
    	return (float)(pos-start)/(float)(end-start);
    }

    /**
     * For a static wallpaper it uses the wallpaper drawable, and for a live wallpaper
     * (getWallpaperInfo non-null) the live wallpaper's thumbnail. It returns null when the
     * drawable is not a BitmapDrawable or a SecurityException is thrown.
     */
    private Bitmap getWallpaperBitmap(){
    	try {
            WallpaperManager wm = WallpaperManager.getInstance(launcher);
            if(wm != null && packageManager != null) {
            	Drawable drawable;
            	if(wm.getWallpaperInfo() == null) {
            		drawable = wm.getDrawable();
            	} else {
            		drawable = wm.getWallpaperInfo().loadThumbnail(packageManager);
            	}
                if(drawable instanceof BitmapDrawable) {
                	return ((BitmapDrawable)drawable).getBitmap();
                }
            }
        } catch (SecurityException e) {
        	// Do nothing
        }
        return null;
    }

    /**
     * Each channel is zero-padded to two hex digits and the result is in ARGB order and upper
     * case. Example: 0x0A00FF10 becomes "#0A00FF10".
     */
    public static String intToHex(int colorInt) {
        String a = Integer.toHexString(Color.alpha(colorInt));
        String r = Integer.toHexString(Color.red(colorInt));
        String g = Integer.toHexString(Color.green(colorInt));
        String b = Integer.toHexString(Color.blue(colorInt));
        a = (a.length() < 2) ? "0"+a : a;
        r = (r.length() < 2) ? "0"+r : r;
        g = (g.length() < 2) ? "0"+g : g;
        b = (b.length() < 2) ? "0"+b : b;

        return '#'+(a+r+g+b).toUpperCase();
    }

    /**
     * Rebuilds the color shown in the hex label, the luminosity RGB with the target's opacity, and
     * hands it to the hex dialog with the same target flags. The wallpaper has no opacity setting,
     * so its alpha is forced to 255.
     */
    private void onColorHexTouch(final PickerColor color,
                                 final boolean isForWallpaper,
                                 final boolean isForNotification,
                                 final boolean isForStatusbar)
    {
        int pickedTextColor;
        if(isForWallpaper) {
            pickedTextColor = Color.argb(
                    255,
                    Color.red(wallpaperColor),
                    Color.green(wallpaperColor),
                    Color.blue(wallpaperColor)
            );
        } else if(isForNotification) {
            pickedTextColor = Color.argb(
                    Math.round(notificationOpacity*255),
                    Color.red(notificationLuminosityColor),
                    Color.green(notificationLuminosityColor),
                    Color.blue(notificationLuminosityColor)
            );
        } else if(isForStatusbar) {
            pickedTextColor = Color.argb(
                    Math.round(statusbarOpacity*255),
                    Color.red(statusbarLuminosityColor),
                    Color.green(statusbarLuminosityColor),
                    Color.blue(statusbarLuminosityColor)
            );
        } else {
            pickedTextColor = Color.argb(
                    Math.round(color.colorOpacity * 255),
                    Color.red(color.colorLuminosity),
                    Color.green(color.colorLuminosity),
                    Color.blue(color.colorLuminosity)
            );
        }
        launcher.dialogs.openColorHexDialog(
                pickedTextColor,
                color,
                isForWallpaper,
                isForNotification,
                isForStatusbar
        );
    }

    /**
     * Persists the target's fields under the same keys the load methods read. Notification and
     * status bar colors are first recomposed from the luminosity RGB plus opacity. Example:
     * opacity 0.5 gives alpha round(127.5) = 128. A passed PickerColor is not persisted here, only
     * refreshed through updateColor.
     */
    private void saveAndApplyColor(PickerColor color,
                                   boolean isForWallpaper,
                                   boolean isForNotification,
                                   boolean isForStatusbar)
    {
        if(isForWallpaper) {
            SharedPreferences.Editor editor = main.context.preferences.edit();
            editor.putInt("wallpaper-color-base", wallpaperBaseColor);
            editor.putInt("wallpaper-color", wallpaperColor);
            editor.putFloat("wallpaper-color-base-pos", wallpaperBaseColorPos);
            editor.putFloat("wallpaper-color-pos", wallpaperColorPos);
            PreferencesUtils.saveEditor(editor);
            // The wallpaper target also replaces the system wallpaper with a single-color bitmap
            // of the chosen color.
            setWallpaperColor(wallpaperColor);
        } else if(isForNotification) {
            notificationColor = Color.argb(
                    Math.round(notificationOpacity*255),
                    Color.red(notificationLuminosityColor),
                    Color.green(notificationLuminosityColor),
                    Color.blue(notificationLuminosityColor)
            );
            SharedPreferences.Editor editor = main.context.preferences.edit();
            editor.putInt("notification-color", notificationColor);
            editor.putInt("notification-color-base", notificationBaseColor);
            editor.putInt("notification-color-luminosity", notificationLuminosityColor);
            editor.putFloat("notification-color-base-pos", notificationBaseColorPos);
            editor.putFloat("notification-color-luminosity-pos", notificationLuminosityColorPos);
            editor.putFloat("notification-color-opacity", notificationOpacity);
            PreferencesUtils.saveEditor(editor);
        } else if(isForStatusbar) {
            statusbarColor = Color.argb(
                    Math.round(statusbarOpacity*255),
                    Color.red(statusbarLuminosityColor),
                    Color.green(statusbarLuminosityColor),
                    Color.blue(statusbarLuminosityColor)
            );
            SharedPreferences.Editor editor = main.context.preferences.edit();
            editor.putInt("statusbar-color", statusbarColor);
            editor.putInt("statusbar-color-base", statusbarBaseColor);
            editor.putInt("statusbar-color-luminosity", statusbarLuminosityColor);
            editor.putFloat("statusbar-color-base-pos", statusbarBaseColorPos);
            editor.putFloat("statusbar-color-luminosity-pos", statusbarLuminosityColorPos);
            editor.putFloat("statusbar-color-opacity", statusbarOpacity);
            PreferencesUtils.saveEditor(editor);
        } else {
            color.updateColor();
        }
        // Any open background pattern preview is redrawn for every target, so it reflects the new
        // color at once.
        if(launcher.dialogs.backgroundPatternView != null) {
            launcher.dialogs.backgroundPatternView.drawPattern(true);
        }
        if(isForStatusbar) {
            launcher.setStatusbarColor();
        }
    }

    /**
     * Returns true when the average wallpaper color is dark, or when no wallpaper bitmap can be
     * read.
     */
    public boolean determineTextColor() {
        Bitmap bitmap = getWallpaperBitmap();
        if(bitmap == null) return true;

    	// A 100 by 100 grid of samples is taken with steps of one hundredth of each side. Example
    	// for 1080x1920: steps 10 and 19, so the last sample is at column 990, row 1881.
    	int bitmapWidth = bitmap.getWidth(),
    		bitmapHeight = bitmap.getHeight(),
    		pixelsW = bitmapWidth/100,
    		pixelsH = bitmapHeight/100;
    	// getPixels copies the whole bitmap into one array, and rows are bitmapWidth ints long,
    	// which the index below relies on.
    	int[] pixels = new int[bitmapWidth*bitmapHeight];
    	bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
    	float r = 0F, g = 0F, b = 0F;
    	for(int x = 0; x < 100; x++) {
    		for(int y = 0; y < 100; y++) {
    			int pixel = pixels[(y*pixelsH*bitmapWidth)+(x*pixelsW)];
    			// Dividing every sample by 10000, the sample count, makes the sums the per-channel
    			// averages directly.
    			r += (float)Color.red(pixel)/10000;
    			g += (float)Color.green(pixel)/10000;
    			b += (float)Color.blue(pixel)/10000;
    		}
    	}

    	// Weighted perceived brightness using the 0.299/0.587/0.114 channel weights, compared with
    	// half of 255. Example: an average of (200,200,200) gives 200, so false is returned.
    	float brightness = ((r*299)+(g*587)+(b*114))/1000;
    	return (brightness < 127.5);
    }

    /**
     * Draws the whole picker for the chosen target onto the page under scrollY and, when it
     * crosses a page boundary, onto the next page too. colorBarBottom is stored first because
     * drawTransparencyBar reads it.
     */
    public void drawColorPicker(int scrollY,
                                PickerColor color,
                                boolean isForWallpaper,
                                boolean isForNotification,
                                boolean isForStatusbar)
    {
    	// In page coordinates the base bar spans startY to endY, that is from top bar plus padding
    	// to one padding above the page bottom. This matches the screen range the touch code maps
    	// for the base bar.
    	int padding = main.getWidth()/12,
    		screenWidth = main.getWidth(),
    		screenHeight = main.getHeight(),
    		startY = (scrollY%screenHeight)+main.getTopBarSize()+padding,
    		endY = startY+screenHeight-main.getTopBarSize()-(padding*2),
    		opacityY;
        colorBarBottom = endY;
        opacityY = colorBarBottom -(padding*2);
        ScaledCanvas canvas = main.getCanvas()[scrollY/screenHeight];
        ScaledCanvas nextPageCanvas = main.getCanvas()[Math.min((scrollY+screenHeight)/screenHeight,
                                                                main.getCanvas().length-1)];
        int basePickedTextColor,
            luminosityPickedTextColor,
            pickedTextColor,
            textOpacity;
        float basePickedTextColorPos,
              luminosityPickedTextColorPos,
              pickedTextOpacityPos;
        // Copies the target's fields into locals so the drawing below is the same for all four
        // targets. The wallpaper has no opacity, so it is drawn fully opaque.
        if(isForWallpaper) {
            basePickedTextColor = wallpaperBaseColor;
            luminosityPickedTextColor = wallpaperColor;
            basePickedTextColorPos = wallpaperBaseColorPos;
            luminosityPickedTextColorPos = wallpaperColorPos;
            textOpacity = 255;
            pickedTextOpacityPos = 1.0F;
        } else if(isForNotification) {
            basePickedTextColor = notificationBaseColor;
            luminosityPickedTextColor = notificationLuminosityColor;
            basePickedTextColorPos = notificationBaseColorPos;
            luminosityPickedTextColorPos = notificationLuminosityColorPos;
            textOpacity = Math.round(notificationOpacity*255);
            pickedTextOpacityPos = notificationOpacity;
        } else if(isForStatusbar) {
            basePickedTextColor = statusbarBaseColor;
            luminosityPickedTextColor = statusbarLuminosityColor;
            basePickedTextColorPos = statusbarBaseColorPos;
            luminosityPickedTextColorPos = statusbarLuminosityColorPos;
            textOpacity = Math.round(statusbarOpacity*255);
            pickedTextOpacityPos = statusbarOpacity;
        } else {
            basePickedTextColor = color.colorBase;
            luminosityPickedTextColor = color.colorLuminosity;
            basePickedTextColorPos = color.colorBasePos;
            luminosityPickedTextColorPos = color.colorLuminosityPos;
            textOpacity = Math.round(color.colorOpacity*255);
            pickedTextOpacityPos = color.colorOpacity;
        }
        drawColorBar(scrollY);
        circlePaint.setColor(basePickedTextColor);
        // The base marker sits at the bar's horizontal center, placed between startY and
        // colorBarBottom by the base position.
        drawColorCircle(circlePaint,
                        canvas,
                        nextPageCanvas,
                        screenHeight,
                        screenWidth -padding+(colorBarWidth/2),
                        getInteger(startY, colorBarBottom, basePickedTextColorPos));
        if(!isForWallpaper) {
            drawTransparencyBar(scrollY, new int[]{
                    Color.argb(255, Color.red(luminosityPickedTextColor), Color.green(luminosityPickedTextColor), Color.blue(luminosityPickedTextColor)),
                    Color.argb(0, Color.red(luminosityPickedTextColor), Color.green(luminosityPickedTextColor), Color.blue(luminosityPickedTextColor))
            });
            circlePaint.setColor(luminosityPickedTextColor);
            // The marker x uses 1 minus the opacity because the bar is opaque on the left.
            // Example: opacity 0.75, width 1080 gives getInteger(90, 900, 0.25) = 293.
            drawColorCircle(circlePaint,
                    canvas,
                    nextPageCanvas,
                    screenHeight,
                    getInteger(padding, screenWidth - padding * 2, 1.0F - pickedTextOpacityPos),
                    opacityY - (colorBarWidth/2));
        }
        // Must be set before drawLuminosityBar so the middle stop of the gradient is the current
        // base.
        luminosityColors[1] = basePickedTextColor;
        drawLuminosityBar(scrollY);
        circlePaint.setColor(luminosityPickedTextColor);
        drawColorCircle(circlePaint,
                        canvas,
                        nextPageCanvas,
                        screenHeight,
                        getInteger(padding, screenWidth -padding*2, luminosityPickedTextColorPos),
                        colorBarBottom -(colorBarWidth/2));

        pickedTextColor = Color.argb(
                textOpacity,
                Color.red(luminosityPickedTextColor),
                Color.green(luminosityPickedTextColor),
                Color.blue(luminosityPickedTextColor)
        );

        // The label is centered horizontally, four paddings above the luminosity bar's bottom
        // edge.
        drawColorHex(canvas,
                     nextPageCanvas,
                     screenWidth/2,
                     colorBarBottom -(padding*4),
                     screenHeight,
                     pickedTextColor);
    }

    /**
     * Composed ARGB value that changes only through the load methods, saveAndApplyColor or
     * setColorByHex.
     */
    public int getNotificationColor() {
        return notificationColor;
    }

    public int getStatusbarColor() {
        return statusbarColor;
    }

    /**
     * Moves per-app colors stored under "package-activity-" keys into a new color rule, saves the
     * rules, then deletes the old keys. As a result each app is moved only once.
     */
    public void loadAppTextColor(App app) {
        String appColorPrefix = app.packageName+'-'+app.activityName+'-';
        if(main.context.preferences.contains(appColorPrefix + "text-color-base")) {
            // The values go in the order base, luminosity, opacity, base position, luminosity
            // position. The getX defaults are used only when one key is absent while the base key
            // exists.
            String ruleString = "SPECIFIC_APP:"+app.packageName+':'+app.activityName+",COLOR:SINGLE:"+
                    main.context.preferences.getInt(appColorPrefix + "text-color-base", Color.WHITE)+':'+
                    main.context.preferences.getInt(appColorPrefix + "text-color-luminosity", Color.WHITE)+':'+
                    main.context.preferences.getFloat(appColorPrefix + "text-color-opacity", 0.75F)+':'+
                    main.context.preferences.getFloat(appColorPrefix + "text-color-base-pos", 0.1F)+':'+
                    main.context.preferences.getFloat(appColorPrefix + "text-color-luminosity-pos", 0.85F);
            Rule rule = new Rule(ruleString);
            // Depends on the parsed rule exposing its color as the first modifier's color1. The
            // color is refreshed before the rule is stored.
            rule.modifiers.get(0).color1.updateColor();
            launcher.rules.rules.add(rule);
            main.context.rules.saveRules();
            SharedPreferences.Editor editor = main.context.preferences.edit();
            editor.remove(appColorPrefix + "text-color-base");
            editor.remove(appColorPrefix + "text-color-luminosity");
            editor.remove(appColorPrefix + "text-color-opacity");
            editor.remove(appColorPrefix + "text-color-base-pos");
            editor.remove(appColorPrefix + "text-color-luminosity-pos");
            PreferencesUtils.saveEditor(editor);
        }
    }

    /**
     * Whether "notification-color" is present decides between stored values and defaults. The getX
     * fallbacks apply only when that key exists but another one is missing, and they match the
     * defaults in the else branch.
     */
    public void loadNotificationTextColor() {
        if(main.context.preferences.contains("notification-color")) {
            notificationColor = main.context.preferences.getInt("notification-color", 0xFFB71C1C);
            notificationBaseColor = main.context.preferences.getInt("notification-color-base", 0xFFB71C1C);
            notificationLuminosityColor = main.context.preferences.getInt("notification-color-luminosity", 0xFFB71C1C);
            notificationBaseColorPos = main.context.preferences.getFloat("notification-color-base-pos", 0.8F);
            notificationLuminosityColorPos = main.context.preferences.getFloat("notification-color-luminosity-pos", 0.4F);
            notificationOpacity = main.context.preferences.getFloat("notification-color-opacity", 1.0F);
        } else {
            // With no stored value the luminosity equals the base. The composed color is built
            // from it at full opacity, the same way saveAndApplyColor does.
            notificationBaseColor = notificationLuminosityColor = Color.rgb(183, 28, 28);
            notificationBaseColorPos = 0.8F;
            notificationLuminosityColorPos = 0.4F;
            notificationOpacity = 1.0F;
            notificationColor = Color.argb(
                    Math.round(notificationOpacity*255),
                    Color.red(notificationLuminosityColor),
                    Color.green(notificationLuminosityColor),
                    Color.blue(notificationLuminosityColor)
            );
        }
    }

    /**
     * Same structure as loadNotificationTextColor. The getX fallbacks repeat the defaults of the
     * else branch.
     */
    public void loadStatusBarTextColor() {
        if(main.context.preferences.contains("statusbar-color")) {
            statusbarColor = main.context.preferences.getInt("statusbar-color", 0x74003EBB);
            statusbarBaseColor = main.context.preferences.getInt("statusbar-color-base", 0xFF0055FF);
            statusbarLuminosityColor = main.context.preferences.getInt("statusbar-color-luminosity", 0xFF003EBB);
            statusbarBaseColorPos = main.context.preferences.getFloat("statusbar-color-base-pos", 0.22166388F);
            statusbarLuminosityColorPos = main.context.preferences.getFloat("statusbar-color-luminosity-pos", 0.36790124F);
            statusbarOpacity = main.context.preferences.getFloat("statusbar-color-opacity", 0.45679015F);
        } else {
            statusbarBaseColor = 0xFF0055FF;
            statusbarLuminosityColor = 0xFF003EBB;
            statusbarBaseColorPos = 0.22166388F;
            statusbarLuminosityColorPos = 0.36790124F;
            statusbarOpacity = 0.45679015F;
            statusbarColor = Color.argb(
                    Math.round(statusbarOpacity*255),
                    Color.red(statusbarLuminosityColor),
                    Color.green(statusbarLuminosityColor),
                    Color.blue(statusbarLuminosityColor)
            );
        }
    }

    /**
     * Presence is tested on "wallpaper-color-base", not on "wallpaper-color".
     */
    public void loadWallpaperColor() {
        if(main.context.preferences.contains("wallpaper-color-base")) {
            wallpaperColor = main.context.preferences.getInt("wallpaper-color", Color.WHITE);
            wallpaperBaseColor = main.context.preferences.getInt("wallpaper-color-base", Color.WHITE);
            wallpaperColorPos = main.context.preferences.getFloat("wallpaper-color-pos", 0.1F);
            wallpaperBaseColorPos = main.context.preferences.getFloat("wallpaper-color-base-pos", 0.1F);
        } else {
            // Luminosity position 0.5 is the point where the luminosity formula returns the base
            // unchanged, which is why the color equals the base here.
            wallpaperColor = wallpaperBaseColor = Color.rgb(16, 16, 16);
            wallpaperColorPos = 0.5F;
            wallpaperBaseColorPos = 0.0F;
        }
    }

    /**
     * eventX/eventY are screen coordinates used for the hit tests, and eventYWithScroll picks the
     * page and row used when sampling the base bar. Returns true when the touch changed a color or
     * opened the hex dialog.
     */
    public boolean onTextColorPickerTouch(int eventX,
                                          int eventY,
                                          int eventYWithScroll,
                                          boolean isMove,
                                          PickerColor color,
                                          boolean isForWallpaper,
                                          boolean isForNotification,
                                          boolean isForStatusbar,
                                          int scrollY)
    {
        int padding = main.getWidth()/12,
            screenWidth = main.getWidth(),
            screenHeight = main.getHeight(),
            canvasPos = eventYWithScroll/screenHeight,
            scaledY = eventYWithScroll%screenHeight;

        // A move event only continues when the down event chose a bar. All three cases fall
        // through to the shared handling below.
        if(isMove) {
            // This is a move action
            switch(previousBarTouched)
            {
                case 0:
                    // Luminosity
                    break;
                case 1:
                    // Opacity
                    break;
                case 2:
                    // Base
                    break;
                default:
                    // No previous color picking
                    return false;
            }
        } else {
            // Tested in order. The bottom strip is luminosity, the strip above it transparency
            // (not for the wallpaper), the right column the base bar, and the area above the
            // strips the hex label. Example for 1080x1920 (padding 90): luminosity needs y>1740
            // and x<945, and base needs x>900. At x 920, y 1800 the first test wins, so that touch
            // goes to luminosity.
            if(eventY > screenHeight -(padding*2) && eventX < screenWidth -padding- padding /2) {
                // Luminosity
                previousBarTouched = 0;
            } else if(!isForWallpaper && eventY > screenHeight -(padding*4) && eventX < screenWidth -padding- padding /2) {
                // Transparency
                previousBarTouched = 1;
            } else if(eventX > screenWidth -(padding*2)) {
                // Base
                previousBarTouched = 2;
            } else if(eventY > screenHeight -(padding*6) && eventX < screenWidth -padding- padding /2) {
                // Opening the dialog returns without changing previousBarTouched and without
                // saving.
                onColorHexTouch(color, isForWallpaper, isForNotification, isForStatusbar);
                return true;
            } else {
                previousBarTouched = -1;
            }
        }

        // The luminosity bar's ends are clamped to pure black at the left and pure white at the
        // right.
        if(previousBarTouched == 0) {
            // Touching luminosity
            if(eventX <= padding) {
                if(isForWallpaper) {
                    wallpaperColor = Color.BLACK;
                    wallpaperColorPos = 0.0F;
                } else if(isForNotification) {
                    notificationLuminosityColor = Color.BLACK;
                    notificationLuminosityColorPos = 0.0F;
                } else if(isForStatusbar) {
                    statusbarLuminosityColor = Color.BLACK;
                    statusbarLuminosityColorPos = 0.0F;
                } else {
                    color.colorLuminosity = Color.BLACK;
                    color.colorLuminosityPos = 0.0F;
                }
            } else if(eventX >= screenWidth - (padding * 2)) {
                if(isForWallpaper) {
                    wallpaperColor = Color.WHITE;
                    wallpaperColorPos = 1.0F;
                } else if(isForNotification) {
                    notificationLuminosityColor = Color.WHITE;
                    notificationLuminosityColorPos = 1.0F;
                } else if(isForStatusbar) {
                    statusbarLuminosityColor = Color.WHITE;
                    statusbarLuminosityColorPos = 1.0F;
                } else {
                    color.colorLuminosity = Color.WHITE;
                    color.colorLuminosityPos = 1.0F;
                }
            } else {
                // Example with base (0,136,255): position 0.75 gives onTop 0.5 and (127,195,255),
                // and position 0.25 gives onBase 0.5 and (0,68,127). At exactly 0.5 the result is
                // the base itself.
                drawLuminosityBar(scrollY);
                // Left half darkens the base color towards black, right half lightens it towards white
                double percentage =
                        getPercentage(padding,
                                screenWidth - (padding * 2),
                                eventX);
                int base;
                if(isForWallpaper) {
                    base = wallpaperBaseColor;
                } else if(isForNotification) {
                    base = notificationBaseColor;
                } else if(isForStatusbar) {
                    base = statusbarBaseColor;
                } else {
                    base = color.colorBase;
                }
                int baseRed = Color.red(base),
                        baseGreen = Color.green(base),
                        baseBlue = Color.blue(base),
                        computedRed,
                        computedGreen,
                        computedBlue;
                if(percentage > 0.5) {
                    double onTop = (percentage-0.5)*2;
                    // The cast to int truncates, so 127.5 becomes 127.
                    computedRed = (int) (baseRed+((255-baseRed)*onTop));
                    computedGreen = (int) (baseGreen+((255-baseGreen)*onTop));
                    computedBlue = (int) (baseBlue+((255-baseBlue)*onTop));
                } else {
                    double onBase = percentage*2;
                    computedRed = (int) (baseRed*onBase);
                    computedBlue = (int) (baseBlue*onBase);
                    computedGreen = (int) (baseGreen*onBase);
                }
                int merge = Color.rgb(computedRed, computedGreen, computedBlue);
                float newPos = getPercentage(padding,
                        screenWidth - (padding * 2),
                        eventX);
                if(isForWallpaper) {
                    wallpaperColor = merge;
                    wallpaperColorPos = newPos;
                } else if(isForNotification) {
                    notificationLuminosityColor = merge;
                    notificationLuminosityColorPos = newPos;
                } else if(isForStatusbar) {
                    statusbarLuminosityColor = merge;
                    statusbarLuminosityColorPos = newPos;
                } else {
                    color.colorLuminosity = merge;
                    color.colorLuminosityPos = newPos;
                }
            }
        } else if(previousBarTouched == 1) {
            // Touching transparency
            if(eventX <= padding) {
                if(isForNotification) {
                    notificationOpacity = 1.0F;
                } else if(isForStatusbar) {
                    statusbarOpacity = 1.0F;
                } else {
                    color.colorOpacity = 1.0F;
                }
            } else if(eventX >= screenWidth - (padding * 2)) {
                if(isForNotification) {
                    notificationOpacity = 0.0F;
                } else if(isForStatusbar) {
                    statusbarOpacity = 0.0F;
                } else {
                    color.colorOpacity = 0.0F;
                }
            } else {
                if(isForNotification) {
                    notificationOpacity = 1.0f - getPercentage(padding,
                            screenWidth - (padding * 2),
                            eventX);
                } else if(isForStatusbar) {
                    statusbarOpacity = 1.0f - getPercentage(padding,
                            screenWidth - (padding * 2),
                            eventX);
                } else {
                    color.colorOpacity = 1.0f - getPercentage(padding,
                            screenWidth - (padding * 2),
                            eventX);
                }
            }
        } else if(previousBarTouched == 2) {
            // Touching base
            if(eventY <= main.getTopBarSize()+padding) {
                // Black
                if(isForWallpaper) {
                    wallpaperBaseColor = colors[0];
                    wallpaperBaseColorPos = 0.0F;
                } else if(isForNotification) {
                    notificationBaseColor = colors[0];
                    notificationBaseColorPos = 0.0F;
                } else if(isForStatusbar) {
                    statusbarBaseColor = colors[0];
                    statusbarBaseColorPos = 0.0F;
                } else {
                    color.colorBase = colors[0];
                    color.colorBasePos = 0.0F;
                }
            } else if(eventY >= screenHeight - padding) {
                // Last color of the bar
                if(isForWallpaper) {
                    wallpaperBaseColor = colors[colors.length-1];
                    wallpaperBaseColorPos = 1.0F;
                } else if(isForNotification) {
                    notificationBaseColor = colors[colors.length-1];
                    notificationBaseColorPos = 1.0F;
                } else if(isForStatusbar) {
                    statusbarBaseColor = colors[colors.length-1];
                    statusbarBaseColorPos = 1.0F;
                } else {
                    color.colorBase = colors[colors.length-1];
                    color.colorBasePos = 1.0F;
                }
            } else {
                // The bar is redrawn before sampling because the picked color is read back from
                // the page bitmap at the bar's center column. Both x and y are divided by the page
                // scale to reach bitmap pixels.
                drawColorBar(scrollY);
                int scale = main.getCanvas()[canvasPos].scale;
                int pixelColor = main.getBitmaps().get(canvasPos).getPixel((screenWidth-padding+(colorBarWidth/2))/scale,
                        scaledY/scale);
                // Uses screen coordinates from top bar plus padding to one padding above the
                // bottom, the same span drawColorPicker uses for the base marker.
                float newPos = getPercentage(main.getTopBarSize()+padding,
                        screenHeight - padding, eventY);
                if(isForWallpaper) {
                    wallpaperBaseColor = pixelColor;
                    wallpaperBaseColorPos = newPos;
                } else if(isForNotification) {
                    notificationBaseColor = pixelColor;
                    notificationBaseColorPos = newPos;
                } else if(isForStatusbar) {
                    statusbarBaseColor = pixelColor;
                    statusbarBaseColorPos = newPos;
                } else {
                    color.colorBase = pixelColor;
                    color.colorBasePos = newPos;
                }
            }
            // After any base change the luminosity is reset to the base at position 0.5. That is
            // the point of the luminosity bar where the base is unchanged, so marker and color
            // stay consistent.
            if(isForWallpaper) {
                wallpaperColor = wallpaperBaseColor;
                wallpaperColorPos = 0.5f;
            } else if(isForNotification) {
                notificationLuminosityColor = notificationBaseColor;
                notificationLuminosityColorPos = 0.5f;
            } else if(isForStatusbar) {
                statusbarLuminosityColor = statusbarBaseColor;
                statusbarLuminosityColorPos = 0.5f;
            } else {
                color.colorLuminosity = color.colorBase;
                color.colorLuminosityPos = 0.5f;
            }
        } else {
            return false;
        }
        // Every handled bar touch or drag step is persisted at once.
        saveAndApplyColor(color, isForWallpaper, isForNotification, isForStatusbar);
        return true;
    }

    /**
     * Sets all fields of the target from one ARGB value typed in the hex dialog. Luminosity takes
     * the exact RGB, base position is estimated from the palette, and opacity comes from alpha.
     * For notification and status bar, saveAndApplyColor then recomposes the same ARGB, because
     * alpha/255*255 rounds back to alpha.
     */
    public void setColorByHex(int pickedTextColor,
                              PickerColor color,
                              boolean isForWallpaper,
                              boolean isForNotification,
                              boolean isForStatusbar)
    {
        int pickedTextBaseRed = Color.red(pickedTextColor),
            pickedTextBaseGreen = Color.green(pickedTextColor),
            pickedTextBaseBlue = Color.blue(pickedTextColor),
            pickedTextOpacity = Color.alpha(pickedTextColor);

        int pickedTextRgb = Color.rgb(pickedTextBaseRed, pickedTextBaseGreen, pickedTextBaseBlue);
        // Luminosity position is the channel average over 255. Example: (0,136,255) gives
        // 391/3/255 = 0.511.
        float pickedTextLuminosityPos = (pickedTextBaseRed+pickedTextBaseGreen+pickedTextBaseBlue)/3f/255f;

        float pickedTextColorPos = 0.0F;
        int nearestDistance = Integer.MAX_VALUE;
        // Picks the palette entry with the smallest sum of channel differences, and a tie keeps
        // the earlier entry because the comparison is strict. Example: (0,136,255) is 119 from
        // cyan and 136 from blue, so the position is 2/6 = 0.333.
        for(int i = 0; i < colors.length; i++) {
            int red = Color.red(colors[i]),
                    green = Color.green(colors[i]),
                    blue = Color.blue(colors[i]);
            int distance = Math.abs(pickedTextBaseRed - red)+Math.abs(pickedTextBaseGreen - green)+Math.abs(pickedTextBaseBlue - blue);
            if(distance < nearestDistance) {
                nearestDistance = distance;
                pickedTextColorPos = (float)i/(float)(colors.length-1);
            }
        }
        float pickedTextOpacityPos = pickedTextOpacity/255f;

        if(isForWallpaper) {
            // The wallpaper color keeps the typed alpha, while its base is stored without alpha.
            wallpaperColor = pickedTextColor;
            wallpaperBaseColor = pickedTextRgb;
            wallpaperBaseColorPos = pickedTextColorPos;
            wallpaperColorPos = pickedTextLuminosityPos;
        } else if(isForNotification) {
            notificationColor = pickedTextColor;
            notificationBaseColor = pickedTextRgb;
            notificationBaseColorPos = pickedTextColorPos;
            notificationLuminosityColor = pickedTextRgb;
            notificationLuminosityColorPos = pickedTextLuminosityPos;
            notificationOpacity = pickedTextOpacityPos;
        } else if(isForStatusbar) {
            statusbarColor = pickedTextColor;
            statusbarBaseColor = pickedTextRgb;
            statusbarBaseColorPos = pickedTextColorPos;
            statusbarLuminosityColor = pickedTextRgb;
            statusbarLuminosityColorPos = pickedTextLuminosityPos;
            statusbarOpacity = pickedTextOpacityPos;
        } else {
            color.colorBase = pickedTextRgb;
            color.colorBasePos = pickedTextColorPos;
            color.colorLuminosity = pickedTextRgb;
            color.colorLuminosityPos = pickedTextLuminosityPos;
            color.colorOpacity = pickedTextOpacityPos;
        }
        saveAndApplyColor(color, isForWallpaper, isForNotification, isForStatusbar);
        // Redraws the launcher so every item using the new color shows it.
        launcher.refreshAll();
    }

    /**
     * Sets a 1x1 bitmap holding only the given color as the system wallpaper. RGB_565 stores no
     * alpha, so the wallpaper is always opaque.
     */
    public void setWallpaperColor(int color) {
        WallpaperManager wm = WallpaperManager.getInstance(launcher);

        Bitmap bitmap = Bitmap.createBitmap(new int[]{color}, 1, 1, Bitmap.Config.RGB_565);
        try {
            wm.setBitmap(bitmap);
        } catch (IOException e) {
            // A failed wallpaper write is reported as an event with the stack trace and not
            // rethrown, so the picker keeps working.
            launcher.sendEvent("wallpaperIOException2", Log.getStackTraceString(e));
            e.printStackTrace();
        }
        // The bitmap is recycled after the attempt, also when an IOException was caught.
        bitmap.recycle();
    }

}
