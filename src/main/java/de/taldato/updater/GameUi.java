/*
 * Builds the game-styled look for the app's dialogs and buttons. Cached resource bitmaps are drawn
 * through custom drawables (a nine-slice panel, a patterned backdrop and a gold heading band), and
 * text views get a white outline before their normal text pass. DialogBuilder is used like
 * AlertDialog.Builder but only records the title, message, items, buttons and listeners; its
 * create hands itself to GameDialog, which turns those fields into views. DialogContent stacks the
 * views and shares the visible window height among them, and GameDialog.onStart sizes the window
 * and sets the panel background. Colours come from the activity's palette.
 */
package de.taldato.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holder for static helpers and nested view and drawable types; it keeps no per-instance state,
 * only the shared bitmap cache.
 */
final class GameUi
{
    /**
     * Decoded bitmaps keyed by resource id, shared by every drawable in the process and never
     * evicted; it is only read and written inside the synchronized bitmap method.
     */
    private static final HashMap<Integer,Bitmap> images = new HashMap<>();

    /**
     * Converts dp to pixels by scaling with the display density and adding 0.5 before the int
     * cast, so non-negative values round to nearest: 2.5dp at density 2.75 gives 6.875 + 0.5 =
     * 7.375, cast to 7.
     */
    static int dp( Context context, float value )
    {
        return (int) ( value * context.getResources().getDisplayMetrics().density + 0.5f );
    }

    /**
     * Synchronized because the cache is a plain HashMap that any thread calling this could reach;
     * each resource is decoded at most once while the decode succeeds.
     */
    static synchronized Bitmap bitmap( Context context, int resource )
    {
        Bitmap image = images.get( resource );
        if ( image == null )
        {
            // Decodes from the given context's resources; the result is then reused for every
            // later caller, whatever context they pass.
            image = BitmapFactory.decodeResource( context.getResources(), resource );
            images.put( resource, image );
        }
        return image;
    }

    /**
     * Each output channel is one row of the 4x5 matrix applied to the input: red becomes 0.23 ×
     * red + 5, green 0.30 × green + 12, blue 0.38 × blue + 19, and alpha is unchanged. All three
     * scales are below one, so colours darken. A new filter object is returned on every call.
     */
    static ColorFilter night()
    {
        return new ColorMatrixColorFilter( new float[]{
                0.23f, 0, 0, 0, 5,
                0, 0.30f, 0, 0, 12,
                0, 0, 0.38f, 0, 19,
                0, 0, 0, 1, 0
        } );
    }

    /**
     * Panel background: the ww_panel bitmap with 18, 22, 20 and 24 pixel insets on the left, top,
     * right and bottom, 12dp corners, and the darkening filter only when dark is true.
     */
    static Drawable panel( Context context, boolean dark )
    {
        return new Slice( context, R.drawable.ww_panel, 18, 22, 20, 24, 12, dark ? night() : null );
    }

    /**
     * Framed variant: the gold band is drawn inside a panel, unlike the unframed one used behind
     * dialog titles.
     */
    static Drawable heading( Context context )
    {
        return new Heading( context, true );
    }

    // Nine-slice drawable: corners keep their size, edges and centre stretch.
    static final class Slice extends Drawable
    {
        final Bitmap bitmap;
        /**
         * Insets are in bitmap pixels, not dp, and mark where the stretchable middle begins on
         * each side of the source image; left plus right and top plus bottom must stay below the
         * bitmap's size for the middle slices to be valid.
         */
        final int left;
        final int top;
        final int right;
        final int bottom;
        /**
         * Target corner size in screen pixels, converted once from dp in the constructor.
         */
        final float corner;
        final Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG );
        /**
         * Reused by every draw call so drawing the nine slices allocates nothing.
         */
        final Rect src = new Rect();
        final RectF dst = new RectF();

        Slice( Context context, int resource, int left, int top, int right, int bottom,
               int cornerDp, ColorFilter filter )
        {
            bitmap = GameUi.bitmap( context, resource );
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.corner = GameUi.dp( context, cornerDp );
            // A null filter means the bitmap is drawn with its own colours.
            paint.setColorFilter( filter );
        }

        @Override
        public void draw( Canvas canvas )
        {
            Rect bounds = getBounds();
            // Corners shrink to a third of the bounds when the view is small, so the three columns
            // or rows never overlap. Example: bounds 60px high with corner 24px (12dp at density
            // 2) gives cornerHeight min(24, 20) = 20.
            float cornerWidth = Math.min( corner, bounds.width() / 3f );
            float cornerHeight = Math.min( corner, bounds.height() / 3f );
            // Source grid of four x positions: for a 100px wide bitmap with left 18 and right 20
            // these are 0, 18, 80 and 100, giving corner, middle and corner columns.
            int[] sourceX = { 0, left, bitmap.getWidth() - right, bitmap.getWidth() };
            int[] sourceY = { 0, top, bitmap.getHeight() - bottom, bitmap.getHeight() };
            float[] destX = { bounds.left, bounds.left + cornerWidth, bounds.right - cornerWidth,
                    bounds.right };
            float[] destY = { bounds.top, bounds.top + cornerHeight, bounds.bottom - cornerHeight,
                    bounds.bottom };
            // Each of the nine cells maps source cell (column, row) onto the matching destination
            // cell; corner cells keep the clamped corner size, while the edges and centre stretch
            // to fill the rest.
            for ( int row = 0; row < 3; row++ )
            {
                for ( int column = 0; column < 3; column++ )
                {
                    src.set( sourceX[column], sourceY[row], sourceX[column + 1],
                            sourceY[row + 1] );
                    dst.set( destX[column], destY[row], destX[column + 1], destY[row + 1] );
                    canvas.drawBitmap( bitmap, src, dst, paint );
                }
            }
        }

        @Override
        public void setAlpha( int alpha )
        {
            paint.setAlpha( alpha );
            // Invalidates so the hosting view redraws with the new alpha or filter.
            invalidateSelf();
        }

        @Override
        public void setColorFilter( ColorFilter filter )
        {
            paint.setColorFilter( filter );
            invalidateSelf();
        }

        @Override
        public int getOpacity()
        {
            // Translucent because the bitmap's corners and the alpha setting can leave pixels
            // see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Full-bounds background: the ww_background image stretched to fit, overlaid with a
     * checkerboard of faint diamonds whose tint depends on dark.
     */
    static final class Backdrop extends Drawable
    {
        final Bitmap image;
        final boolean dark;
        final Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG );
        /**
         * Spacing of the diamond grid in pixels; each diamond reaches half a step from its centre
         * in each direction.
         */
        final int step;

        Backdrop( Context context, boolean dark )
        {
            this.dark = dark;
            image = GameUi.bitmap( context, R.drawable.ww_background );
            step = GameUi.dp( context, 19 );
            if ( dark )
            {
                paint.setColorFilter( night() );
            }
        }

        @Override
        public void draw( Canvas canvas )
        {
            Rect bounds = getBounds();
            // A null source rect draws the whole bitmap, stretched to the bounds regardless of
            // aspect ratio.
            canvas.drawBitmap( image, null, bounds, paint );
            // Separate paint for the diamonds, created anew on each draw, so the alpha and filter
            // set on paint do not reach the pattern.
            Paint tile = new Paint( Paint.ANTI_ALIAS_FLAG );
            tile.setColor( dark ? 0x0D72CDF0 : 0x197EDAFF );
            // Checkerboard of small diamonds over the background image.
            for ( int y = bounds.top - step; y < bounds.bottom + step; y += step )
            {
                // Both loops start one step before and end one step past the bounds, so diamonds
                // centred just outside still cover the edges.
                for ( int x = bounds.left - step; x < bounds.right + step; x += step )
                {
                    // Alternates by grid cell: a centre is used only when its cell column plus
                    // cell row is even, which leaves every other cell empty.
                    if ( ( ( x / step ) + ( y / step ) ) % 2 == 0 )
                    {
                        Path path = new Path();
                        // Four points half a step above, right, below and left of (x, y) form the
                        // diamond.
                        path.moveTo( x, y - step / 2f );
                        path.lineTo( x + step / 2f, y );
                        path.lineTo( x, y + step / 2f );
                        path.lineTo( x - step / 2f, y );
                        path.close();
                        canvas.drawPath( path, tile );
                    }
                }
            }
        }

        @Override
        public void setAlpha( int alpha )
        {
            // Affects only the stretched image, not the diamonds.
            paint.setAlpha( alpha );
        }

        @Override
        public void setColorFilter( ColorFilter filter )
        {
            paint.setColorFilter( filter );
        }

        @Override
        public int getOpacity()
        {
            // Reported opaque since the background image is drawn across the full bounds.
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Rounded gold band inset from its bounds with a thin light border, optionally drawn over a
     * panel frame.
     */
    static final class Heading extends Drawable
    {
        final Bitmap gold;
        final Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG );
        /**
         * Crop of the gold bitmap in bitmap pixels: 18 off each side, 14 off the top and 35 off
         * the bottom; only this part is stretched into the band.
         */
        final Rect source;
        final RectF band = new RectF();
        final Path clip = new Path();
        final Drawable frame;
        final int inset;
        final int radius;

        Heading( Context context, boolean framed )
        {
            gold = GameUi.bitmap( context, R.drawable.ww_heading );
            // The frame's darkness comes from a fresh Palette built from the context, not from an
            // activity's palette field.
            frame = framed ? GameUi.panel( context, new Palette( context ).dark ) : null;
            inset = GameUi.dp( context, 7 );
            radius = GameUi.dp( context, 6 );
            source = new Rect( 18, 14, gold.getWidth() - 18, gold.getHeight() - 35 );
        }

        @Override
        public void draw( Canvas canvas )
        {
            Rect bounds = getBounds();
            // The frame is drawn first so the gold band sits on top of it, filling the same
            // bounds.
            if ( frame != null )
            {
                frame.setBounds( bounds );
                frame.draw( canvas );
            }
            band.set( bounds.left + inset, bounds.top + inset, bounds.right - inset,
                    bounds.bottom - inset );
            // With bounds no larger than twice the 7dp inset there is no band to draw, so only the
            // frame (if any) appears.
            if ( band.width() <= 0 || band.height() <= 0 )
            {
                return;
            }
            clip.reset();
            clip.addRoundRect( band, radius, radius, Path.Direction.CW );
            // Clipping to the rounded rectangle trims the bitmap's corners; save and restore keep
            // the clip from affecting later drawing on the canvas.
            canvas.save();
            canvas.clipPath( clip );
            canvas.drawBitmap( gold, source, band, paint );
            canvas.restore();
            // Reuses the bitmap paint for the border rather than allocating, so its style and
            // colour are changed here; the border's alpha is scaled by the drawable's alpha.
            int alpha = paint.getAlpha();
            paint.setStyle( Paint.Style.STROKE );
            paint.setStrokeWidth( 1 );
            paint.setColor( 0xCFFFFFFF );
            paint.setAlpha( 0xCF * alpha / 255 );
            canvas.drawRoundRect( band, radius, radius, paint );
            // Puts the shared paint back to fill style and the drawable's alpha before the next
            // draw's bitmap pass.
            paint.setStyle( Paint.Style.FILL );
            paint.setAlpha( alpha );
        }

        @Override
        public void setAlpha( int alpha )
        {
            paint.setAlpha( alpha );
            // Alpha is passed on to the frame, so both layers fade together.
            if ( frame != null )
            {
                frame.setAlpha( alpha );
            }
            invalidateSelf();
        }

        @Override
        public void setColorFilter( ColorFilter filter )
        {
            // The filter applies only to the gold band and border; the frame keeps the filter it
            // was built with.
            paint.setColorFilter( filter );
            invalidateSelf();
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Buttons with major or disabled set use the gold art, other buttons the blue art, all with 45
     * by 25 pixel insets and 23dp corners. Disabled adds a matrix whose three colour rows each
     * weight red, green and blue equally, so each output depends only on the input's summed
     * brightness and the art turns nearly grey.
     */
    static Drawable button( Context context, boolean major, boolean disabled )
    {
        ColorFilter filter = disabled ? new ColorMatrixColorFilter( new float[]{
                0.30f, 0.30f, 0.30f, 0, 10,
                0.27f, 0.27f, 0.27f, 0, 0,
                0.33f, 0.33f, 0.33f, 0, 36,
                0, 0, 0, 1, 0
        } ) : null;
        return new Slice( context, major || disabled ? R.drawable.ww_button_gold
                        : R.drawable.ww_button_blue, 45, 25, 45, 25, 23, filter );
    }

    /**
     * Button with the game font, text colour, slice backgrounds and the white text outline.
     */
    static final class GameButton extends Button
    {
        GameButton( Context context, boolean major, boolean disabled )
        {
            super( context );
            setAllCaps( false );
            setTextColor( 0xFF26343B );
            setTextSize( 17 );
            setTypeface( Typeface.create( "sans-serif-rounded", Typeface.BOLD ) );
            setGravity( Gravity.CENTER );
            setPadding( GameUi.dp( context, 18 ), GameUi.dp( context, 7 ),
                    GameUi.dp( context, 18 ), GameUi.dp( context, 11 ) );
            // Sets TextView's own minimum height, then clears the View-level minimum so the 58dp
            // floor comes from the TextView setting.
            setMinHeight( GameUi.dp( context, 58 ) );
            setMinimumHeight( 0 );
            setElevation( 0 );
            // Removes the elevation change and animation a default button shows when pressed,
            // leaving the pressed background as the only feedback.
            setStateListAnimator( null );
            StateListDrawable state = new StateListDrawable();
            // The pressed and normal states use separate Slice instances, because setColorFilter
            // changes a Slice's paint and sharing one would tint both states.
            Drawable pressed = button( context, major, disabled );
            // This replaces any disabled matrix on the pressed copy, so a pressed disabled button
            // shows the gold art multiplied by this tint instead of greyed.
            pressed.setColorFilter( new PorterDuffColorFilter( 0xFFD7E8ED,
                    PorterDuff.Mode.MULTIPLY ) );
            state.addState( new int[]{ android.R.attr.state_pressed }, pressed );
            // An empty state set matches any state, so it must be added after the pressed entry or
            // it would always win.
            state.addState( new int[0], button( context, major, disabled ) );
            setBackground( state );
        }

        @Override
        protected void onDraw( Canvas canvas )
        {
            // The outline is drawn before super.onDraw so the normal fill text is painted on top
            // of the white stroke.
            outline( canvas, this );
            super.onDraw( canvas );
        }
    }

    /**
     * TextView in the rounded bold typeface with the same white outline as the buttons.
     */
    static final class Label extends TextView
    {
        Label( Context context )
        {
            super( context );
            setTypeface( Typeface.create( "sans-serif-rounded", Typeface.BOLD ) );
        }

        @Override
        protected void onDraw( Canvas canvas )
        {
            outline( canvas, this );
            super.onDraw( canvas );
        }
    }

    /**
     * A button's text paired with its click listener, as stored by DialogBuilder and read by
     * GameDialog.
     */
    static final class Action
    {
        final CharSequence text;
        final DialogInterface.OnClickListener listener;

        Action( CharSequence text, DialogInterface.OnClickListener listener )
        {
            this.text = text;
            this.listener = listener;
        }
    }

    /**
     * Builds the dialog title as an outlined, centred label on an unframed gold heading band.
     */
    static TextView title( Context context, CharSequence value )
    {
        Label label = new Label( context );
        label.setText( value );
        label.setTextSize( 19 );
        label.setTextColor( 0xFF253944 );
        label.setGravity( Gravity.CENTER );
        label.setPadding( GameUi.dp( context, 15 ), GameUi.dp( context, 13 ),
                GameUi.dp( context, 15 ), GameUi.dp( context, 12 ) );
        label.setBackground( new Heading( context, false ) );
        return label;
    }

    // Draws a white stroke around the text before the text itself is drawn.
    static void outline( Canvas canvas, TextView view )
    {
        // The layout is null until the view has been measured, and there is nothing to outline
        // then.
        Layout layout = view.getLayout();
        if ( layout == null )
        {
            return;
        }
        Paint paint = view.getPaint();
        // Captures the colour, style and stroke width shared with the view's own text drawing so
        // they can be put back afterwards.
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        float width = paint.getStrokeWidth();
        canvas.save();
        // Moves to where TextView draws its layout, inside its padding, so the stroke lines up
        // with the text.
        canvas.translate( view.getTotalPaddingLeft(), view.getTotalPaddingTop() );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( GameUi.dp( view.getContext(), 2.5f ) );
        paint.setStrokeJoin( Paint.Join.ROUND );
        paint.setColor( Color.WHITE );
        // Draws the whole text as a 2.5dp white stroke with round joins; the fill comes afterwards
        // from the view's own onDraw.
        layout.draw( canvas );
        canvas.restore();
        // Restores the captured values so the following normal text pass draws with the view's own
        // colour and fill style.
        paint.setColor( color );
        paint.setStyle( style );
        paint.setStrokeWidth( width );
    }

    /**
     * Height of the part of the window not covered by system bars or keyboard; when that frame is
     * empty the full display height is used instead.
     */
    static int visibleHeight( MainActivity activity )
    {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame( frame );
        return frame.height() > 0 ? frame.height()
                : activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Vertical stack of up to three children (heading, body, footer), each as wide as the padded
     * content, sized so the whole fits within the visible window height.
     */
    static final class DialogContent extends ViewGroup
    {
        final MainActivity activity;
        final View heading;
        final View body;
        final View footer;

        DialogContent( MainActivity activity, View heading, View body, View footer )
        {
            super( activity );
            this.activity = activity;
            this.heading = heading;
            this.body = body;
            this.footer = footer;
            setPadding( GameUi.dp( activity, 8 ), GameUi.dp( activity, 8 ),
                    GameUi.dp( activity, 8 ), GameUi.dp( activity, 10 ) );
            for ( View child : new View[]{ heading, body, footer } )
            {
                if ( child != null )
                {
                    // Null parts are skipped, so the stack can hold any subset of the three in
                    // this order.
                    addView( child, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT ) );
                }
            }
        }

        int height( View child )
        {
            return child == null ? 0 : child.getMeasuredHeight();
        }

        /**
         * Each part is measured at exactly the content width and at most the given height; a
         * negative limit is raised to zero.
         */
        void measurePart( View child, int width, int maximumHeight )
        {
            if ( child != null )
            {
                child.measure(
                        MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ),
                        MeasureSpec.makeMeasureSpec( Math.max( 0, maximumHeight ),
                                MeasureSpec.AT_MOST ) );
            }
        }

        @Override
        protected void onMeasure( int widthSpec, int heightSpec )
        {
            // Without a width limit the dialog assumes 320dp; otherwise it takes the full width
            // offered.
            int requestedWidth = MeasureSpec.getMode( widthSpec ) == MeasureSpec.UNSPECIFIED
                    ? GameUi.dp( activity, 320 ) : MeasureSpec.getSize( widthSpec );
            // The height never exceeds the visible window height less 32dp, even if the parent
            // offers more.
            int availableHeight = Math.max( 0, GameUi.visibleHeight( activity )
                    - GameUi.dp( activity, 32 ) );
            int maximumHeight = MeasureSpec.getMode( heightSpec ) == MeasureSpec.UNSPECIFIED
                    ? availableHeight : Math.min( availableHeight, MeasureSpec.getSize( heightSpec ) );
            int width = Math.max( 0, requestedWidth - getPaddingLeft() - getPaddingRight() );
            int contentHeight = Math.max( 0, maximumHeight - getPaddingTop() - getPaddingBottom() );
            // The footer is measured first, keeping some room for heading and body.
            int spacing = heading != null || body != null ? GameUi.dp( activity, 40 ) : 0;
            measurePart( footer, width, Math.max( 0, contentHeight - spacing ) );
            int flexible = Math.max( 0, contentHeight - height( footer ) );
            // With a body present, the heading is capped at half the leftover height and at the
            // larger of 48dp and a third of the content height. Example at density 2 with
            // contentHeight 600: spacing 80, footer up to 520; if it measures 200, flexible is 400
            // and the heading cap is min(200, max(96, 200)) = 200. With no body the heading may
            // take all of flexible.
            measurePart( heading, width, body == null ? flexible
                    : Math.min( flexible / 2, Math.max( GameUi.dp( activity, 48 ), contentHeight / 3 ) ) );
            // The body gets whatever the footer and heading left; in the example, a 120px heading
            // leaves the body 280.
            measurePart( body, width, Math.max( 0, flexible - height( heading ) ) );
            // The reported height is the sum of the measured parts plus padding, so the dialog
            // shrinks to fit short content.
            int measuredHeight = getPaddingTop() + height( heading ) + height( body )
                    + height( footer ) + getPaddingBottom();
            // resolveSize keeps the result within the parent's limits when the spec is AT_MOST or
            // EXACTLY.
            setMeasuredDimension( resolveSize( requestedWidth, widthSpec ),
                    resolveSize( measuredHeight, heightSpec ) );
        }

        @Override
        protected void onLayout( boolean changed, int left, int top, int right, int bottom )
        {
            // Lays the parts top to bottom at their measured heights, each spanning the padded
            // width.
            int y = getPaddingTop();
            for ( View child : new View[]{ heading, body, footer } )
            {
                if ( child == null )
                {
                    continue;
                }
                int height = child.getMeasuredHeight();
                // Child positions are relative to this view, so the right edge is this view's
                // width minus the right padding.
                child.layout( getPaddingLeft(), y, right - left - getPaddingRight(), y + height );
                y += height;
            }
        }
    }

    /**
     * AlertDialog whose content comes entirely from DialogContent built out of the builder's
     * fields; the stock title, message and button views are not used.
     */
    static final class GameDialog extends AlertDialog
    {
        final MainActivity activity;
        final DialogContent content;
        final ListView list;
        /**
         * Buttons by DialogInterface button constant, filled in the constructor so getButton works
         * before the dialog is shown.
         */
        final HashMap<Integer,Button> buttons = new HashMap<>();

        GameDialog( DialogBuilder builder )
        {
            super( builder.activity );
            activity = builder.activity;
            View heading = null;
            if ( builder.title != null )
            {
                // The title sits in a ScrollView so a long title scrolls within the height
                // DialogContent gives the heading.
                ScrollView scroll = new ScrollView( activity );
                scroll.setFillViewport( false );
                scroll.addView( title( activity, builder.title ), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT ) );
                heading = scroll;
            }
            View body = null;
            if ( builder.items != null )
            {
                // Copied into locals so the item click lambda captures the builder's values as
                // they were at construction.
                boolean single = builder.singleChoice;
                DialogInterface.OnClickListener listener = builder.itemListener;
                ListView listView = new ListView( activity );
                body = listView;
                // The list field is assigned in both branches; it stays null when the dialog has
                // no items.
                list = listView;
                listView.setDivider( new ColorDrawable( activity.palette.line ) );
                listView.setDividerHeight( GameUi.dp( activity, 1 ) );
                listView.setPadding( GameUi.dp( activity, 8 ), GameUi.dp( activity, 4 ),
                        GameUi.dp( activity, 8 ), GameUi.dp( activity, 4 ) );
                // The adapter reuses the platform row layouts but restyles every row on each
                // getView call, so recycled rows also get the palette text colour, wrapping and
                // padding.
                listView.setAdapter( new ArrayAdapter<CharSequence>( activity,
                        single ? android.R.layout.simple_list_item_single_choice
                                : android.R.layout.simple_list_item_1, builder.items )
                {
                    @Override
                    public View getView( int position, View convertView, ViewGroup parent )
                    {
                        // Both platform row layouts have a TextView as their root, which this cast
                        // relies on.
                        TextView row = (TextView) super.getView( position, convertView, parent );
                        row.setTextColor( activity.palette.text );
                        row.setTextSize( 16 );
                        row.setSingleLine( false );
                        row.setMinHeight( GameUi.dp( activity, 52 ) );
                        row.setPadding( GameUi.dp( activity, 14 ), GameUi.dp( activity, 12 ),
                                GameUi.dp( activity, 14 ), GameUi.dp( activity, 12 ) );
                        return row;
                    }
                } );
                if ( single )
                {
                    listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
                    if ( builder.selected >= 0 )
                    {
                        // A negative selection leaves nothing checked.
                        listView.setItemChecked( builder.selected, true );
                    }
                }
                // Single-choice clicks check the row and report it but keep the dialog open; plain
                // list clicks report the item and then close.
                listView.setOnItemClickListener( (parent, view, position, id) ->
                {
                    if ( single )
                    {
                        list.setItemChecked( position, true );
                        if ( listener != null )
                        {
                            listener.onClick( this, position );
                        }
                    }
                    else
                    {
                        // Dismissal sits in finally, so the dialog closes even if the listener
                        // throws.
                        try
                        {
                            if ( listener != null )
                            {
                                listener.onClick( this, position );
                            }
                        }
                        finally
                        {
                            dismiss();
                        }
                    }
                } );
            }
            else
            {
                list = null;
                // A message is shown only when there are no items; with items set the message is
                // ignored.
                if ( builder.message != null )
                {
                    ScrollView scroll = new ScrollView( activity );
                    body = scroll;
                    scroll.setFillViewport( false );
                    TextView text = new TextView( activity );
                    // Uses the platform message id so code that looks up android.R.id.message in
                    // the dialog finds this view.
                    text.setId( android.R.id.message );
                    text.setText( builder.message );
                    text.setTextColor( activity.palette.text );
                    text.setTextSize( 16 );
                    text.setLineSpacing( GameUi.dp( activity, 3 ), 1.05f );
                    text.setPadding( GameUi.dp( activity, 16 ), GameUi.dp( activity, 12 ),
                            GameUi.dp( activity, 16 ), GameUi.dp( activity, 14 ) );
                    scroll.addView( text, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT ) );
                }
            }
            View actions = null;
            // The buttons go inside a ScrollView so a tall stack can scroll when DialogContent
            // caps the footer.
            if ( !builder.actions.isEmpty() )
            {
                ScrollView scroll = new ScrollView( activity );
                actions = scroll;
                scroll.setFillViewport( false );
                LinearLayout layout = new LinearLayout( activity );
                layout.setOrientation( LinearLayout.VERTICAL );
                layout.setPadding( GameUi.dp( activity, 7 ), GameUi.dp( activity, 8 ),
                        GameUi.dp( activity, 7 ), 0 );
                // Buttons are always laid out positive, negative, neutral, whatever order the
                // builder received them in.
                for ( int which : new int[]{ DialogInterface.BUTTON_POSITIVE,
                        DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL } )
                {
                    Action action = builder.actions.get( which );
                    if ( action == null )
                    {
                        continue;
                    }
                    // Only the positive button is major; the negative and neutral buttons are
                    // built with disabled set, which gives them the greyed gold art while they
                    // stay clickable.
                    Button button = new GameButton( activity,
                            which == DialogInterface.BUTTON_POSITIVE,
                            which != DialogInterface.BUTTON_POSITIVE );
                    // Platform button ids, so lookups by android.R.id.button1, button2 or button3
                    // find these buttons.
                    button.setId( which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1
                            : which == DialogInterface.BUTTON_NEGATIVE ? android.R.id.button2
                            : android.R.id.button3 );
                    button.setText( action.text );
                    button.setTextSize( 15 );
                    button.setMinHeight( GameUi.dp( activity, 60 ) );
                    button.setEllipsize( null );
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT );
                    // The first button has no top margin; each later one sits 6dp below the
                    // previous.
                    if ( layout.getChildCount() > 0 )
                    {
                        params.topMargin = GameUi.dp( activity, 6 );
                    }
                    layout.addView( button, params );
                    buttons.put( which, button );
                    // As with plain list items, the dialog is dismissed in finally after the
                    // listener runs, even if it throws.
                    button.setOnClickListener( v ->
                    {
                        try
                        {
                            if ( action.listener != null )
                            {
                                action.listener.onClick( this, which );
                            }
                        }
                        finally
                        {
                            dismiss();
                        }
                    } );
                }
                scroll.addView( layout, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT ) );
            }
            content = new DialogContent( activity, heading, body, actions );
            // Zero spacing on every side, so the panel background drawn by onStart frames the
            // content directly.
            setView( content, 0, 0, 0, 0 );
            // Cancelable, cancel and dismiss settings are applied here from the builder, since the
            // builder never passes them to the superclass.
            setCancelable( builder.cancelable );
            setOnCancelListener( builder.cancelListener );
            setOnDismissListener( builder.dismissListener );
        }

        @Override
        public Button getButton( int which )
        {
            // Returns null for a button the builder never set.
            return buttons.get( which );
        }

        @Override
        public ListView getListView()
        {
            // Null when the dialog was built without items.
            return list;
        }

        @Override
        protected void onStart()
        {
            super.onStart();
            Window window = getWindow();
            // The panel is set here, when the dialog starts, so it replaces the window's own
            // background.
            window.setBackgroundDrawable( panel( activity, activity.palette.dark ) );
            window.setDimAmount( 0.68f );
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame( frame );
            int visibleWidth = frame.width() > 0 ? frame.width()
                    : activity.getResources().getDisplayMetrics().widthPixels;
            // Width is the visible width minus 28dp, at least 1 and at most 460dp. Example at
            // density 3: a 1080px visible width gives 1080 - 84 = 996, under the 1380 cap, so 996.
            int width = Math.min( Math.max( 1,
                    visibleWidth - GameUi.dp( activity, 28 ) ),
                    GameUi.dp( activity, 460 ) );
            window.setLayout( width, ViewGroup.LayoutParams.WRAP_CONTENT );
            // Asks for a fresh measure so DialogContent sizes its parts against the new window
            // width.
            content.requestLayout();
        }
    }

    /**
     * Builder that records settings in its own fields instead of in the superclass; create reads
     * only these fields, so settings made through superclass methods not overridden here do not
     * reach the dialog.
     */
    static final class DialogBuilder extends AlertDialog.Builder
    {
        final MainActivity activity;
        CharSequence title;
        CharSequence message;
        CharSequence[] items;
        DialogInterface.OnClickListener itemListener;
        boolean singleChoice;
        /**
         * Minus one means no row starts checked in a single-choice list.
         */
        int selected = -1;
        boolean cancelable = true;
        /**
         * One entry per button constant; setting the same button again replaces its text and
         * listener.
         */
        final LinkedHashMap<Integer,Action> actions = new LinkedHashMap<>();
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnDismissListener dismissListener;

        DialogBuilder( MainActivity activity )
        {
            super( activity );
            this.activity = activity;
        }

        @Override
        public DialogBuilder setTitle( int title )
        {
            // Resource overloads resolve through getText, so styled text in the resource is kept.
            return setTitle( activity.getText( title ) );
        }

        @Override
        public DialogBuilder setTitle( CharSequence title )
        {
            this.title = title;
            return this;
        }

        @Override
        public DialogBuilder setMessage( int message )
        {
            return setMessage( activity.getText( message ) );
        }

        @Override
        public DialogBuilder setMessage( CharSequence message )
        {
            this.message = message;
            return this;
        }

        @Override
        public DialogBuilder setItems( CharSequence[] items,
                                       DialogInterface.OnClickListener listener )
        {
            // The array is cloned, so later changes to the caller's array do not reach the dialog.
            this.items = items.clone();
            this.itemListener = listener;
            // Switches back to a plain list that dismisses on click; a selection left by an
            // earlier setSingleChoiceItems call is kept but not used.
            singleChoice = false;
            return this;
        }

        @Override
        public DialogBuilder setSingleChoiceItems( CharSequence[] items, int checked,
                                                   DialogInterface.OnClickListener listener )
        {
            this.items = items.clone();
            this.selected = checked;
            this.itemListener = listener;
            singleChoice = true;
            return this;
        }

        @Override
        public DialogBuilder setPositiveButton( int text,
                                                DialogInterface.OnClickListener listener )
        {
            return setPositiveButton( activity.getText( text ), listener );
        }

        @Override
        public DialogBuilder setPositiveButton( CharSequence text,
                                                DialogInterface.OnClickListener listener )
        {
            return action( DialogInterface.BUTTON_POSITIVE, text, listener );
        }

        @Override
        public DialogBuilder setNegativeButton( int text,
                                                DialogInterface.OnClickListener listener )
        {
            return setNegativeButton( activity.getText( text ), listener );
        }

        @Override
        public DialogBuilder setNegativeButton( CharSequence text,
                                                DialogInterface.OnClickListener listener )
        {
            return action( DialogInterface.BUTTON_NEGATIVE, text, listener );
        }

        @Override
        public DialogBuilder setNeutralButton( int text,
                                               DialogInterface.OnClickListener listener )
        {
            return setNeutralButton( activity.getText( text ), listener );
        }

        @Override
        public DialogBuilder setNeutralButton( CharSequence text,
                                               DialogInterface.OnClickListener listener )
        {
            return action( DialogInterface.BUTTON_NEUTRAL, text, listener );
        }

        @Override
        public DialogBuilder setCancelable( boolean cancelable )
        {
            this.cancelable = cancelable;
            return this;
        }

        @Override
        public DialogBuilder setOnCancelListener(
                DialogInterface.OnCancelListener listener )
        {
            cancelListener = listener;
            return this;
        }

        @Override
        public DialogBuilder setOnDismissListener(
                DialogInterface.OnDismissListener listener )
        {
            dismissListener = listener;
            return this;
        }

        DialogBuilder action( int which, CharSequence text,
                              DialogInterface.OnClickListener listener )
        {
            actions.put( which, new Action( text, listener ) );
            return this;
        }

        @Override
        public AlertDialog create()
        {
            // Each call builds a new dialog from the builder's current fields.
            return new GameDialog( this );
        }

        @Override
        public AlertDialog show()
        {
            // Builds a new dialog, shows it and returns it, as the superclass's show does.
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
