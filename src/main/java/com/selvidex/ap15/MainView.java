/*
 * Lays out the labels of visible apps as centered, wrapped lines of text, draws them into a grid
 * of bitmap tiles and maps taps back to the app under the finger. Apps with higher initCount get
 * larger text. positionAppsText turns the current width into sizes and positions stored on each
 * App. drawAppsText paints those into tiles no larger than bitmapMaxSize on a side, and onDraw
 * copies the tiles to the screen. onMeasure and onSizeChanged redo the layout when the width
 * changes and repaint when the height changes; the height itself comes from the y that the layout
 * leaves behind.
 */
package com.selvidex.ap15;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.selvidex.ap15.utils.App;

import java.util.Arrays;
import java.util.Comparator;

public class MainView extends View {

    private MainActivity mainActivity;
    private App[] apps;
    private TextPaint textPaint;
    /**
     * True selects light text with a black shadow; false selects dark text with a grey shadow.
     */
    private boolean colorMode = true;

    /**
     * Layout cursor. After positionAppsText, y holds the bottom of the last line, which onMeasure
     * uses to size the view.
     */
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Last width and height handled, so layout and repaint run only when a dimension really
     * changes.
     */
    private int oldWidth = 0;
    private int oldHeight = 0;
    private int leftMargin;
    private int topMargin;
    private int rightMargin;
    private int bottomMargin;

    public float touchDownX = 0;
    public float touchDownY = 0;
    private int textHorizontalSpacing;
    private int textVerticalSpacing;
    private int minAppHeight;
    /**
     * One third of the visible app count; it is both the number of weighted apps and the divisor
     * in the text-size formula.
     */
    private int appsToFavorite;

    /**
     * Static, so the tile grid is shared by every instance and recycle() frees whatever was drawn
     * last.
     */
    private static Bitmap[][] bitmaps;
    private int bitmapMaxSize = 4096;
    /**
     * Field initializers run after super(), so getContext() already returns the activity here.
     */
    private float density = getContext().getResources().getDisplayMetrics().density;

    public MainView(MainActivity mainActivity, App[] apps, Bitmap bitmap, boolean invertTextColor) {
        super(mainActivity);

        // On KITKAT and later, the margins add the system bar sizes so that text clears the status
        // and navigation bars. The navigation bar sits below in portrait and to the right in
        // landscape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Resources res = mainActivity.getResources();
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int dimenId = res.getIdentifier("navigation_bar_height", "dimen", "android");
                rightMargin = (int) (20 * density);
                bottomMargin = (int) (20 * density) + res.getDimensionPixelSize(dimenId);
            } else {
                int dimenId = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                rightMargin = (int) (20 * density) + res.getDimensionPixelSize(dimenId);
                bottomMargin = (int) (20 * density);
            }

            int dimenId = res.getIdentifier("status_bar_height", "dimen", "android");
            topMargin = (int) (20 * density) + res.getDimensionPixelSize(dimenId);
            leftMargin = (int) (20 * density);
        } else {
            rightMargin = leftMargin = bottomMargin = topMargin = (int) (20 * density);
        }

        textHorizontalSpacing = (int) (14 * density);
        textVerticalSpacing = (int) (12 * density);
        minAppHeight = (int) (20 * density);

        this.mainActivity = mainActivity;
        this.apps = apps;

        textPaint = new TextPaint();
        textPaint.setStrokeWidth(0.05f * density);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Typeface tf = Typeface.createFromAsset(mainActivity.getAssets(), "fonts/texgyreadventor-bold.otf");
        textPaint.setTypeface(tf);

        // A dark background gives true, meaning light text. invertTextColor can flip that choice.
        configureTextPaint(determineTextColor(bitmap), invertTextColor);
    }

    /**
     * Averages a 100 by 100 grid of sampled pixels and returns true when the mean luma is below
     * half of 255. A 1080 px wide image has a step of 10, so columns 0 to 990 are read. Each
     * sample is divided by 10000, so the sums end as means. An all-black image gives luma 0 and
     * returns true.
     */
    public boolean determineTextColor(Bitmap bitmap) {
        if (bitmap == null) return true;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int stepWidth = width / 100;
        int stepHeight = height / 100;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        float r = 0;
        float g = 0;
        float b = 0;
        for (int w = 0; w < 100; w++) {
            for (int h = 0; h < 100; h++) {
                int color = pixels[(w * stepWidth) + (h * stepHeight * width)];
                r += (float) Color.red(color) / 10000;
                g += (float) Color.green(color) / 10000;
                b += (float) Color.blue(color) / 10000;
            }
        }

        // Weights 0.299, 0.587 and 0.114 are the usual luma mix of red, green and blue.
        float y = (299 * r + 587 * g + 114 * b) / 1000;
        if (y < 127.5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Changes only the shadow and the stored mode; the text colour itself is chosen per label in
     * drawAppsText.
     */
    private void configureTextPaint(boolean colorMode, boolean invertTextColor) {
        if (invertTextColor) {
            colorMode = !colorMode;
        }
        if (colorMode) {
            textPaint.setShadowLayer(2, 0, 0, Color.BLACK);
        } else {
            textPaint.setShadowLayer(1, 0, 0, Color.rgb(150, 150, 150));
        }

        this.colorMode = colorMode;
    }

    /**
     * Sizes do not depend on colour, so only a repaint is needed, not a new layout.
     */
    public void setTextColor(boolean colorMode, boolean invertTextColor) {
        configureTextPaint(colorMode, invertTextColor);
        drawAppsText(null);
        invalidate();
    }

    /**
     * New apps can change the number of lines, so requestLayout lets onMeasure recompute the
     * height.
     */
    public void setApps(App[] mApps) {
        apps = mApps;
        positionAppsText();
        drawAppsText(null);
        requestLayout();
        invalidate();
    }

    private void positionAppsText() {
        Rect textBounds = new Rect();
        // Before the first measure, width is 0 and nothing is placed.
        if (width != 0) {
            x = leftMargin;
            y = topMargin;
            int lineIndex = 0;
            int lineHeight = 0;
            int lineY = 0;
            int lastApp = 0;
            int numApps = 0;
            // Remembers the last visible index so the final line can be closed and centered when
            // it is reached.
            for (int i = 0; i < apps.length; i++) {
                if (!apps[i].hidden) {
                    numApps++;
                    lastApp = i;
                }
            }

            // Only the array is copied; the App objects are shared, so weights set through
            // weightedApps land on the entries of apps.
            App[] weightedApps = apps.clone();
            Arrays.sort(weightedApps, new Comparator<App>() {
                @Override
                public int compare(App lhs, App rhs) {
                    return rhs.initCount - lhs.initCount;
                }
            });

            // For example, 10 visible apps give 3: the three highest nonzero counts get weights 3,
            // 2 and 1. Hidden apps and apps with a count of 0 get 0 and use none of the slots.
            appsToFavorite = numApps / 3;
            int favorite = appsToFavorite;
            for (int i = 0; i < weightedApps.length; i++) {
                if (favorite > 0 && !weightedApps[i].hidden && weightedApps[i].initCount != 0) {
                    weightedApps[i].weight = favorite--;
                } else {
                    weightedApps[i].weight = 0;
                }
            }

            for (int i = 0; i < apps.length; i++) {
                App app = apps[i];

                if (!app.hidden) {
                    // Weight scales size from 16 dp to 46 dp. With appsToFavorite 3, weights 3, 2,
                    // 1, 0 give 46, 36, 26 and 16 dp. Under 3 visible apps every weight is 0.
                    app.temporaryTextSize = (16 + 30 * (app.weight / Math.max(appsToFavorite, 1))) * density;
                    textPaint.setTextSize(app.temporaryTextSize);

                    // Width includes the left bearing, and height leaves out the descent below the
                    // baseline. Labels shorter than minAppHeight are padded up to it, and half the
                    // difference becomes bottomPadding.
                    textPaint.getTextBounds(app.temporaryShortName, 0, app.temporaryShortName.length(), textBounds);
                    app.width = textBounds.width() + textBounds.left;
                    app.height = textBounds.height() - textBounds.bottom;
                    if (app.height < minAppHeight) {
                        app.bottomPadding = (minAppHeight - app.height) / 2;
                        app.height = minAppHeight;
                    }

                    // The label does not fit before the right margin, so the current line is
                    // closed: it is moved to center and its baseline set before a new line starts.
                    if ((x + app.width) > (width - rightMargin)) {
                        // In a line raised by a taller label, the small labels drop their padding
                        // and sit on the shared baseline.
                        if (lineHeight > minAppHeight) {
                            for (int j = lineIndex; j < i; j++) {
                                apps[j].bottomPadding = 0;
                            }
                        }

                        y += textVerticalSpacing + lineHeight;
                        // x is past the last label plus one spacing, so the spacing is taken back.
                        // For example, width 1000, x 800, spacing 14 and right margin 50 give 164,
                        // which moves the line right by 82.
                        float extraX = width - (x - textHorizontalSpacing + rightMargin);

                        for (int j = lineIndex; j < i; j++) {
                            apps[j].x += extraX / 2;
                            // y is now the bottom of the line, so shorter labels are raised by
                            // half of the height difference.
                            apps[j].y = y - (lineHeight - apps[j].height) / 2;
                            apps[j].lineHeight = lineHeight;
                            apps[j].lineY = lineY;
                        }
                        // A label wider than the whole view starts at 0 instead of being pushed
                        // further right.
                        if (apps[lineIndex].width > width) {
                            apps[lineIndex].x = 0;
                        }
                        lineIndex = i;
                        x = leftMargin;
                        lineHeight = 0;
                    }

                    // lineY, the bottom of the hit box, follows the tallest label of the line plus
                    // the vertical spacing.
                    if (app.height > lineHeight) {
                        lineHeight = app.height;
                        lineY = y + lineHeight + textVerticalSpacing;
                    }

                    app.x = x;

                    // The last visible label closes its own line. x has not been advanced here, so
                    // the leftover space is computed with app.width.
                    if (i == lastApp) {
                        if (lineHeight > minAppHeight) {
                            for (int j = lineIndex; j < apps.length; j++) {
                                apps[j].bottomPadding = 0;
                            }
                        }

                        y += textVerticalSpacing + lineHeight;
                        float extraX = width - x - rightMargin - app.width;
                        for (int j = lineIndex; j < apps.length; j++) {
                            apps[j].x += extraX / 2;
                            apps[j].y = y - (lineHeight - apps[j].height) / 2;
                            apps[j].lineHeight = lineHeight;
                            apps[j].lineY = lineY;
                        }
                    } else {
                        x += app.width + textHorizontalSpacing;
                    }
                }
            }
        }
    }

    /**
     * Frees the old tiles and builds a grid of ceil(size / 4096) tiles on each axis. A height of
     * 9000 gives rows 4096, 4096 and 808 px tall. clickedApp is drawn in white.
     */
    public void drawAppsText(App clickedApp) {
        if (height != 0 && width != 0) {
            recycle();
            int currentHeight = height;

            int[] bmRows = new int[2];
            bmRows[0] = (int) Math.ceil((double) height / bitmapMaxSize);
            bmRows[1] = (int) Math.ceil((double) width / bitmapMaxSize);
            bitmaps = new Bitmap[bmRows[0]][bmRows[1]];
            Canvas[][] canvasRows = new Canvas[bmRows[0]][bmRows[1]];

            for (int i = 0; i < bmRows[0]; i++) {
                int currentWidth = width;
                for (int j = 0; j < bmRows[1]; j++) {
                    bitmaps[i][j] = Bitmap.createBitmap(currentWidth > bitmapMaxSize ? bitmapMaxSize : currentWidth,
                            currentHeight > bitmapMaxSize ? bitmapMaxSize : currentHeight,
                            Bitmap.Config.ARGB_8888);
                    canvasRows[i][j] = new Canvas(bitmaps[i][j]);
                    currentWidth -= bitmapMaxSize;
                }
                currentHeight -= bitmapMaxSize;
            }

            for (int i = 0; i < apps.length; i++) {

                App app = apps[i];

                if (!app.hidden) {
                    if (app == clickedApp) {
                        textPaint.setColor(Color.WHITE);
                    } else if (colorMode) {
                        textPaint.setColor(Color.rgb(227, 242, 253));
                    } else {
                        textPaint.setColor(Color.rgb(25, 25, 25));
                    }

                    textPaint.setTextSize(app.temporaryTextSize);
                    textPaint.setStyle(Paint.Style.FILL);

                    // The first row is the tile holding the baseline (app.y), and bmBottomRow is
                    // the tile holding the label top (app.y - height).
                    int bmTopRow = (int) Math.floor(app.y / bitmapMaxSize);
                    int bmLeftColumn = (int) Math.floor(app.x / bitmapMaxSize);
                    int bmBottomRow = (int) Math.floor((app.y - app.height) / bitmapMaxSize);
                    int bmRightColumn = (int) Math.floor((app.x + app.width) / bitmapMaxSize);

                    // Each tile draws the label shifted by its own origin, so a label across a
                    // tile border is drawn in every tile it touches. With a baseline at 4100 and a
                    // height of 40, the label goes into row 1 at 4 and into row 0 at 4100, where
                    // the tile clips it.
                    canvasRows[bmTopRow][bmLeftColumn].drawText(app.temporaryShortName, app.x - bitmapMaxSize * bmLeftColumn, app.y - app.bottomPadding - bitmapMaxSize * bmTopRow, textPaint);

                    for (int col = bmLeftColumn + 1; col <= bmRightColumn; col++) {
                        canvasRows[bmTopRow][col].drawText(app.temporaryShortName, app.x - bitmapMaxSize * col, app.y - app.bottomPadding - bitmapMaxSize * bmTopRow, textPaint);
                    }

                    for (int row = bmTopRow - 1; row >= bmBottomRow; row--) {
                        canvasRows[row][bmLeftColumn].drawText(app.temporaryShortName, app.x - bitmapMaxSize * bmLeftColumn, app.y - app.bottomPadding - bitmapMaxSize * row, textPaint);
                    }

                    for (int col = bmLeftColumn + 1; col <= bmRightColumn; col++) {
                        for (int row = bmTopRow - 1; row >= bmBottomRow; row--) {
                            canvasRows[row][col].drawText(app.temporaryShortName, app.x - bitmapMaxSize * col, app.y - app.bottomPadding - bitmapMaxSize * row, textPaint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tile is placed at its row and column times bitmapMaxSize, rebuilding the full picture.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < bitmaps.length; i++) {
            for (int j = 0; j < bitmaps[i].length; j++) {
                canvas.drawBitmap(bitmaps[i][j], bitmapMaxSize * j, bitmapMaxSize * i, null);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;

        if (width != oldWidth) {
            oldWidth = width;
            positionAppsText();
        }
        if (height != oldHeight) {
            oldHeight = height;
            drawAppsText(null);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Layout must come before the height, because the height is taken from the y that the layout
     * leaves. The view is at least as tall as the visible window frame, so a short list still
     * fills the screen.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect rect = new Rect();
        mainActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        width = MeasureSpec.getSize(widthMeasureSpec);

        if (width != oldWidth) {
            oldWidth = width;
            positionAppsText();
        }
        height = Math.max((y + textVerticalSpacing + bottomMargin), rect.height());

        if (height != oldHeight) {
            oldHeight = height;
            drawAppsText(null);
        }
        setMeasuredDimension(width, height);
        mainActivity.restoreScroll();
    }

    /**
     * The label box grows by half the spacing on each side, so the gaps between labels split
     * evenly between neighbours.
     */
    private boolean contains(float x, float y, App app) {
        return x > (app.x - textHorizontalSpacing / 2) && x < app.x + app.width + (textHorizontalSpacing / 2)
                && y > (app.lineY - app.lineHeight - (textVerticalSpacing / 2)) && y < app.lineY + (textVerticalSpacing / 2);
    }

    public App detectAppClick(float x, float y) {
        for (int i = 0; i < apps.length; i++) {
            if (!apps[i].hidden && contains(x, y, apps[i])) {
                return apps[i];
            }
        }
        return null;
    }

    /**
     * A tap counts only when both the down point and the up point fall on the same app, so a
     * scroll that starts on one label and ends on another opens nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchDownX = 0;
            touchDownY = 0;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();

            App app = detectAppClick(x, y);
            // Raising initCount can change the weights, so the layout and the tiles are rebuilt
            // before the app is opened. A label from this launcher's own package is not
            // highlighted.
            if (app != null && contains(touchDownX, touchDownY, app)) {
                app.initCount++;
                positionAppsText();
                if (app.packageName.equals("com.selvidex.ap15")) {
                    drawAppsText(null);
                } else {
                    drawAppsText(app);
                }
                requestLayout();
                invalidate();
                mainActivity.openApp(app);
            }
        }
        super.onTouchEvent(event);
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    /**
     * Frees the pixel memory of every tile that has not been freed yet; drawAppsText calls it
     * before building new tiles.
     */
    public void recycle() {
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.length; i++) {
                for (int j = 0; j < bitmaps[i].length; j++) {
                    if (bitmaps[i][j] != null && !bitmaps[i][j].isRecycled()) {
                        bitmaps[i][j].recycle();
                    }
                }
            }
        }
    }
}
