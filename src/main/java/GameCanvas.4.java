/*
 * Draws the menu screens, speech bubbles and timed messages, keeps a fixed 50-byte progress
 * record, decides which sound may play, and answers tile-flag queries against map layer 1. Every
 * member is static, so all methods share the same state: fontTable provides the sprite fonts and
 * button frames, saveData holds settings and progress, and the three touch flags drive every
 * highlight. loadSaveData needs allowedModes to be filled first, because it checks the stored mode
 * against that table. drawMenu reads the menu fields (menuItems, menuItemCount, menuScroll,
 * menuLayout and the marquee arrays), so those must be set before a menu screen is drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Tuning, ScreenLayout, Runnable
{
    /**
     * Shared player object used by the rest of the game.
     */
    public static Player player;
    /**
     * Selects which menu layout drawMenu builds; any value without a case draws nothing.
     */
    public static int screenState;
    private static int[][] gridData;
    private static AnimatedSprite currentSprite;
    private static int menuParent;
    /**
     * Menu entries; the bits above the low 28 are ignored whenever an entry's text id is needed.
     */
    private static int[] menuItems;
    /**
     * First entry shown; slots wrap around the entry list modulo menuItemCount.
     */
    private static int menuScroll;
    private static int menuItemCount;
    private static int popupState;
    private static int menuLayout;
    /**
     * Per-slot horizontal scroll of labels too wide for their box, advanced each draw by twice the
     * matching marqueeSteps value.
     */
    private static int[] marqueeOffsets;
    /**
     * Per-slot scroll direction; drawMenu flips its sign when a label reaches either end of its
     * travel.
     */
    private static int[] marqueeSteps;
    /**
     * Divisor in drawBubble's page count, so it must be nonzero before any bubble is drawn.
     */
    private static int bubbleLinesPerPage;
    private static int bubblePageCount;
    private static int bubblePage;
    private static int[] frameTable;
    private static int[] helpPages;
    private static int[] offsetTable;
    private static int[] widthTable;
    private static int[] heightTable;
    private static int[] colorTable;
    private static int[] timingTable;
    private static int[] allowedModes;
    private static int messageState;
    private static int messageId;
    private static String messageText;
    private static int messageTimer;
    private static int messageHeight;
    private static int messageTimerStart;
    private static int currentSound;
    /**
     * Indexed by sound id; while a sound plays, a new one needs a strictly lower value here to
     * replace it.
     */
    private static int[] soundPriorities;
    private static short[] valueTable;
    static boolean busy;
    private static int pageIndex;
    private static long lastTime;
    public static boolean unlockFlag;
    public static AnimatedSprite[] fontTable;
    /**
     * Per-tile flag bits indexed by tile id; tileHasFlag reads it only for ids below 255.
     */
    private static byte[] tileFlags;
    public static int counter1;
    private static int counter2;
    private static int counter3;
    public static int counter4;
    public static String wrappedMessage;
    /**
     * The saved* counters are the values writeSaveData stores; the live counter* fields are copied
     * from them only on load.
     */
    private static int savedCounter1;
    private static int savedCounter2;
    private static int savedCounter3;
    private static int savedCounter4;
    private static boolean messageVisible;
    /**
     * Fifty-byte record: byte 0 is the mode, byte 1 the sound bits, byte 9 the progress that
     * limits help pages, bytes 20 to 35 the four counters, byte 36 lives and byte 49 the unlock
     * flag.
     */
    private static byte[] saveData;
    public static short[] shortBuffer;
    /**
     * Animated replacement for the left arrow frame, drawn while the pointer is over it.
     */
    private static Engine leftArrowAnim;
    private static Engine rightArrowAnim;
    private static boolean touchDragged;
    private static boolean touchUp;
    private static boolean touchDown;
    private static boolean allPagesUnlocked;
    public static Graphics screenGraphics = null;
    static MIDlet midlet;
    static int frameDelta;

    /**
     * Picks the slot count, box style and arrow row from screenState, draws the fixed buttons for
     * that screen, then draws up to maxItems entries starting at menuScroll. Every hit test fills
     * bounds with getFrameBounds first, because isPointerInRect reads those four values.
     */
    private static void drawMenu( Graphics graphics )
    {
        int[] bounds = new int[ 4 ];
        int arrowY = 0;
        int showArrows = 0;
        int boxStyle = 0;
        int maxItems;

        switch ( screenState )
        {
            case 6:
                maxItems = 6;
                fontTable[ 14 ].drawFrame( graphics, 0, 160, -1, 0 );
                break;

            case 7:
            {
                maxItems = 0;
                int pageCount;

                // Visible help pages are saveData[9] + 1, capped at 5; with saveData[9] = 2 the
                // counter reads "pageIndex+1 / 3", or the full helpPages.length - 1 once
                // allPagesUnlocked is set.
                if ( saveData[ 9 ] >= 5 )
                {
                    pageCount = 5;
                }
                else
                {
                    pageCount = saveData[ 9 ] + 1;
                }

                fontTable[ 2 ].drawString( graphics,
                        new StringBuffer().append( pageIndex + 1 ).append( " / " ).append( allPagesUnlocked ? helpPages.length - 1 : pageCount ).toString(),
                        160, 228, 3 );

                int buttonX = ScreenLayout.rightButtonX;
                arrowY = ScreenLayout.rightButtonY;

                if ( ( touchDown || touchUp || touchDragged ) && isPointerNear( 320, 240, 60 ) )
                {
                    screenGraphics.setColor( 6242303 );
                    fillRoundRect( buttonX - 26, arrowY - 26, 54, 52, 54, 52 );
                }

                fontTable[ 14 ].drawFrame( graphics, 3, buttonX, arrowY, 0 );

                // Page arrows appear only after some progress; with saveData[9] at 0 the break
                // leaves showArrows at 0.
                if ( saveData[ 9 ] == 0 )
                {
                    showArrows = 0;
                    break;
                }

                showArrows = 1;
                arrowY = 58;
                break;
            }

            case 8:
                maxItems = 4;
                boxStyle = 1;
                break;

            case 9:
                boxStyle = 1;
                maxItems = 2;
                break;

            case 10:
                boxStyle = 1;
                maxItems = 4;

                if ( ( touchDown || touchUp || touchDragged ) && isPointerNear( 320, 240, 60 ) )
                {
                    screenGraphics.setColor( 6242303 );
                    fillRoundRect( ScreenLayout.rightButtonX - 26, ScreenLayout.rightButtonY - 26, 54, 52, 54, 52 );
                }

                fontTable[ 14 ].drawFrame( graphics, 4, ScreenLayout.rightButtonX, ScreenLayout.rightButtonY, 0 );
                break;

            case 15:
                maxItems = 0;
                showArrows = 1;
                arrowY = 18;
                break;

            case 19:
            case 20:
                maxItems = 0;
                break;

            case 24:
                maxItems = 0;
                showArrows = 1;
                arrowY = 43;
                break;

            case 29:
                maxItems = 2;
                break;

            // Screens without a case return here, so nothing at all is drawn for them.
            default:
                return;
        }

        if ( showArrows != 0 )
        {
            fontTable[ 15 ].getFrameBounds( bounds, 1, 60, arrowY, 0 );

            // The static arrow frame is drawn unless a touch is active inside its bounds; in that
            // case the animated object is positioned, advanced by frameDelta and drawn instead.
            if ( !touchDown && !touchUp && !touchDragged || !isPointerInRect( bounds ) )
            {
                fontTable[ 15 ].drawFrame( graphics, 1, 60, arrowY, 0 );
            }
            else
            {
                leftArrowAnim.setFrame( 1 );
                leftArrowAnim.setPosition( 60, arrowY );
                leftArrowAnim.update( frameDelta );
                leftArrowAnim.draw();
            }

            fontTable[ 15 ].getFrameBounds( bounds, 0, ScreenLayout.rightArrowX, arrowY, 0 );

            if ( !touchDown && !touchUp && !touchDragged || !isPointerInRect( bounds ) )
            {
                fontTable[ 15 ].drawFrame( graphics, 0, ScreenLayout.rightArrowX, arrowY, 0 );
            }
            else
            {
                rightArrowAnim.setFrame( 0 );
                rightArrowAnim.setPosition( ScreenLayout.rightArrowX, arrowY );
                rightArrowAnim.update( frameDelta );
                rightArrowAnim.draw();
            }
        }

        // The loop bound is min(menuItemCount, maxItems), so an empty list draws nothing and the
        // modulo below never divides by zero; with menuScroll 3 and 5 entries, slot 2 shows entry
        // 0.
        for ( int slot = 0;  slot < ( menuItemCount <= maxItems ? menuItemCount : maxItems );  slot++ )
        {
            int itemIndex = ( menuScroll + slot ) % menuItemCount;
            int itemX = ScreenLayout.menuItemPositions[ menuLayout ][ slot ][ 0 ];
            int itemY = ScreenLayout.menuItemPositions[ menuLayout ][ slot ][ 1 ];

            // The low 28 bits of a menu entry hold its text id
            String label = lookupText( menuItems[ itemIndex ] & 0xfffffff );

            fontTable[ 2 ].setStyle( 0 );

            // Text ids 49 and 128 are drawn in font style 1; id 49 also always gets the
            // rectangular box below.
            if ( ( menuItems[ itemIndex ] & 0xfffffff ) == 49 || ( menuItems[ itemIndex ] & 0xfffffff ) == 128 )
            {
                fontTable[ 2 ].setStyle( 1 );
            }

            fontTable[ 2 ].measure( label.toUpperCase() );
            int labelWidth = AnimatedSprite.getMeasuredWidth();
            int clipWidth;

            // Round frames: entry 0 and id 45 use frame 1, entries from index 4 use frame 5, and
            // the rest use frame 2; the touch highlight is a circle inset by 7 px on frame 5 and
            // by 11 px otherwise.
            if ( boxStyle == 0 && ( menuItems[ itemIndex ] & 0xfffffff ) != 49 )
            {
                int frame;

                if ( itemIndex == 0 )
                {
                    frame = 1;
                }
                else if ( itemIndex >= 4 )
                {
                    frame = 5;
                }
                else
                {
                    frame = 2;
                }

                if ( ( menuItems[ itemIndex ] & 0xfffffff ) == 45 )
                {
                    frame = 1;
                }

                fontTable[ 14 ].getFrameBounds( bounds, frame, itemX, itemY, 0 );
                fontTable[ 14 ].drawFrame( graphics, frame, itemX, itemY, 0 );

                if ( ( touchDown || touchUp || touchDragged ) && isPointerInRect( bounds ) )
                {
                    screenGraphics.setColor( 6242303 );

                    if ( itemIndex >= 4 )
                    {
                        fillArc( graphics, bounds[ 0 ] + 7, bounds[ 1 ] + 7, bounds[ 2 ] - bounds[ 0 ] - 14, bounds[ 3 ] - bounds[ 1 ] - 14, 0, 360 );
                    }
                    else
                    {
                        fillArc( graphics, bounds[ 0 ] + 11, bounds[ 1 ] + 11, bounds[ 2 ] - bounds[ 0 ] - 22, bounds[ 3 ] - bounds[ 1 ] - 22, 0, 360 );
                    }
                }

                // Text may use the frame width minus 20, and drawing is clipped to the frame inset
                // by 12 px on each side.
                clipWidth = bounds[ 2 ] - bounds[ 0 ] - 20;
                setClip( graphics, bounds[ 0 ] + 12, bounds[ 1 ] + 12, bounds[ 2 ] - bounds[ 0 ] - 24, bounds[ 3 ] - bounds[ 1 ] - 24 );
            }
            else
            {
                // The hit area is the plain 160x32 box, so the larger 200x42 highlight does not
                // widen the touch target.
                bounds[ 0 ] = itemX - 80;
                bounds[ 1 ] = itemY - 16;
                bounds[ 2 ] = itemX + 80;
                bounds[ 3 ] = itemY + 16;

                screenGraphics.setColor( 0 );
                fillRoundRect( itemX - 80, itemY - 16, 160, 32, 8, 8 );
                screenGraphics.setColor( 16777215 );
                drawRoundRect( itemX - 80, itemY - 16, 160, 32, 8, 8 );

                if ( ( touchDown || touchUp || touchDragged ) && isPointerInRect( bounds ) )
                {
                    screenGraphics.setColor( 0 );
                    fillRoundRect( itemX - 100, itemY - 21, 200, 42, 8, 8 );
                    screenGraphics.setColor( 65033 );
                    drawRoundRect( itemX - 100, itemY - 21, 200, 42, 8, 8 );
                }

                clipWidth = bounds[ 2 ] - bounds[ 0 ] - 4;
                setClip( graphics, bounds[ 0 ], bounds[ 1 ], bounds[ 2 ] - bounds[ 0 ], bounds[ 3 ] - bounds[ 1 ] );
            }

            if ( labelWidth >= clipWidth )
            {
                // Labels wider than their box scroll back and forth
                marqueeOffsets[ slot ] += 2 * marqueeSteps[ slot ];
                // Right end of travel is itemX + clip/2 - 15 and left end is itemX - clip/2 -
                // labelWidth + 15. With itemX 160, clip 100, label 150 and step 1, text starts at
                // 193 and moves 2 px left per frame until it passes -25, and the flipped step
                // takes effect on the next frame.
                int textX = itemX + ( clipWidth >> 1 ) - marqueeOffsets[ slot ] - 15;

                if ( textX < itemX - ( clipWidth >> 1 ) - labelWidth + 15 )
                {
                    marqueeSteps[ slot ] = -marqueeSteps[ slot ];
                }
                else if ( textX > itemX + ( clipWidth >> 1 ) - 15 )
                {
                    marqueeSteps[ slot ] = -marqueeSteps[ slot ];
                }

                fontTable[ 2 ].drawString( graphics, label.toUpperCase(), textX, itemY + 1, 6 );
            }
            else
            {
                fontTable[ 2 ].drawString( graphics, label.toUpperCase(), itemX, itemY + 1, 3 );
            }

            // The clip is reset after every entry so the next slot and later drawing are not cut
            // to this box.
            setClip( graphics, 0, 0, 320, 240 );
        }

        // Parent menu 2 adds the left-corner button and stops there; parent 43 adds the
        // right-corner button frame 4.
        if ( menuParent == 2 )
        {
            if ( ( touchDown || touchUp || touchDragged ) && isPointerNear( 0, 240, 60 ) )
            {
                screenGraphics.setColor( 6242303 );
                fillRoundRect( -1, ScreenLayout.leftButtonY - 26, 54, 52, 54, 52 );
            }

            fontTable[ 14 ].drawFrame( graphics, 6, 25, ScreenLayout.leftButtonY, 0 );
            return;
        }

        if ( menuParent == 43 )
        {
            int buttonX = ScreenLayout.rightButtonX;
            int buttonY = ScreenLayout.rightButtonY;

            if ( ( touchDown || touchUp || touchDragged ) && isPointerNear( 320, 240, 60 ) )
            {
                screenGraphics.setColor( 6242303 );
                fillRoundRect( buttonX - 26, buttonY - 26, 54, 52, 54, 52 );
            }

            fontTable[ 14 ].drawFrame( graphics, 4, buttonX, buttonY, 0 );
        }
    }

    /**
     * Sizes a rounded bubble to the text, pages it when it has more lines than bubbleLinesPerPage,
     * and draws it above (x, y) with its tail at y - 15. Any exception ends drawing quietly.
     */
    private static void drawBubble( int textId, int tailDirection, int x, int y )
    {
        String text = lookupText( textId );
        String fitted = "";
        int shiftX = 0;

        try
        {
            fontTable[ 3 ].setStyle( Player.overlayMode <= 0 ? 2 : 0 );
            fontTable[ 3 ].measure( text );
            int width = AnimatedSprite.getMeasuredWidth() + 6;
            int height = AnimatedSprite.getMeasuredHeight() + 6;

            // Width is the measured text width plus 6, never less than 80. Text measuring wider
            // than 180 is wrapped to 180 and measured again, so the box fits the wrapped lines.
            if ( width < 80 )
            {
                width = 80;
                fitted = text;
            }
            else if ( width > 180 )
            {
                fitted = fontTable[ 3 ].wrapText( text.trim(), 180 );
                fontTable[ 3 ].measure( fitted );
                width = AnimatedSprite.getMeasuredWidth() + 6;
                height = AnimatedSprite.getMeasuredHeight() + 6;
            }

            if ( fitted == "" )
            {
                fitted = text;
            }

            // lines[0] is used as the line count.
            short[] lines = fontTable[ 3 ].splitLines( fitted.trim(), width - 4, -1 );

            // Page count rounds up: 7 lines at 3 per page gives 3 pages. With more than one page,
            // the height is fixed to one page of lines plus line gaps, plus 6.
            if ( ( bubblePageCount = ( lines[ 0 ] + bubbleLinesPerPage - 1 ) / bubbleLinesPerPage ) > 1 )
            {
                height = bubbleLinesPerPage * ( fontTable[ 3 ].getFontHeight() + fontTable[ 3 ].getLineGap() ) + 6;
            }

            // Keep the bubble inside the screen horizontally
            if ( x - ( width >> 1 ) <= 0 )
            {
                // A bubble crossing the left edge is moved right so that edge sits at x = 1; for x
                // = 20 and width 100 the edge is at -30 and shiftX becomes 31. The right-edge
                // check runs second, so it wins when both apply.
                shiftX = -( x - ( width >> 1 ) ) + 1;
            }

            if ( x + ( width >> 1 ) >= 320 )
            {
                shiftX = 320 - ( x + ( width >> 1 ) ) - 5;
            }

            // With overlayMode above zero, no box or tail is drawn, and all lines are drawn
            // centred at (160, 110) as a single page.
            if ( Player.overlayMode <= 0 )
            {
                screenGraphics.setColor( 16777215 );
                fillRoundRect( x - ( width >> 1 ) + shiftX, y - height - 15, width + 2, height, 16, 16 );
                screenGraphics.setColor( 8816262 );
                drawRoundRect( x - ( width >> 1 ) + shiftX, y - height - 15, width + 2, height, 16, 16 );
            }

            int tailFlip = 0;

            if ( tailDirection == 1 )
            {
                tailFlip = 1;
            }

            if ( Player.overlayMode <= 0 )
            {
                fontTable[ 5 ].drawFrame( screenGraphics, 0, x + shiftX + 2, y - 15, tailFlip );
            }

            if ( fitted == "" )
            {
                fitted = text;
            }

            if ( Player.overlayMode > 0 )
            {
                bubblePageCount = 1;
                fontTable[ 3 ].drawLines( screenGraphics, fitted, lines, 160, 110, bubblePage * 3, -1, 3 );
            }
            else
            {
                // Drawing starts at line bubblePage * 3 and shows at most bubbleLinesPerPage
                // lines, centred in the box.
                fontTable[ 3 ].drawLines( screenGraphics, fitted, lines, x + shiftX + 2, y - ( height >> 1 ) - 15, bubblePage * 3, bubbleLinesPerPage, 3 );
            }

            fontTable[ 3 ].setStyle( 0 );
        }
        catch ( Exception e )
        {
            new StringBuffer().append( "Bubble Draw Failed " ).append( e );
        }
    }

    private static int remapId( int id )
    {
        if ( id == 50 )
        {
            id = 5;
        }

        return id;
    }

    /**
     * Starts a timed message: the timer and its start value both take duration, and the text is
     * wrapped to 273 px so messageHeight matches what is drawn. The third argument is ignored, and
     * popupState 5 is moved to 2.
     */
    private static void showMessage( int textId, int duration, boolean unused )
    {
        messageState = 1;
        messageId = textId;
        messageText = lookupText( textId );
        messageTimer = duration;
        messageTimerStart = duration;
        wrappedMessage = fontTable[ 2 ].wrapText( messageText, 273 );
        fontTable[ 2 ].measure( wrappedMessage );
        messageHeight = AnimatedSprite.getMeasuredHeight();

        if ( popupState == 5 )
        {
            popupState = 2;
        }

        messageVisible = true;
    }

    /**
     * Replaces the three-character placeholder starting with '%' in text by value.
     */
    public static String replaceToken( String text, String value )
    {
        int index;

        // Only the first '%' is replaced, and two more characters after it are dropped: "Level %01
        // done" with "5" gives "Level 5 done".
        if ( ( index = text.indexOf( '%' ) ) < 0 )
        {
            return text;
        }

        return new StringBuffer().append( text.substring( 0, index ) ).append( value ).append( text.substring( index + 3 ) )
                .toString();
    }

    static String getText( int id )
    {
        return lookupText( id );
    }

    /**
     * Maps a mask to the items that grant it; masks 2 and 4112 also count as available when item 7
     * is held, and unknown masks are never available.
     */
    public static boolean isItemAvailable( int mask )
    {
        boolean available = false;

        switch ( mask )
        {
            case 2:
                break;

            case 8:
                return hasItem( 9 );

            case 128:
                return hasItem( 13 );

            case 512:
                return hasItem( 15 );

            case 1028:
                return hasItem( 1 ) || hasItem( 8 );

            case 2304:
                return hasItem( 2 ) || hasItem( 14 );

            case 4112:
                available = hasItem( 3 ) || hasItem( 10 );
                break;

            case 8256:
                return hasItem( 4 ) || hasItem( 12 );

            default:
                return false;
        }

        if ( hasItem( 7 ) )
        {
            available = true;
        }

        return available;
    }

    /**
     * Builds a zeroed record in memory with lives 3 (kept in both byte 36 and Player.lives), byte
     * 7 set to 1, the first allowed mode, and all counters and the unlock flag cleared. Nothing is
     * written to storage here.
     */
    private static void resetSaveData()
    {
        saveData = new byte[ 50 ];
        saveData[ 7 ] = 1;
        saveData[ 6 ] = 0;
        saveData[ 9 ] = 0;
        saveData[ 0 ] = ( byte ) allowedModes[ 0 ];
        saveData[ 38 ] = 0;
        saveData[ 44 ] = 0;
        saveData[ 40 ] = 0;
        saveData[ 49 ] = 0;
        unlockFlag = false;
        savedCounter1 = 0;
        counter1 = 0;
        savedCounter2 = 0;
        counter2 = 0;
        savedCounter3 = 0;
        counter3 = 0;
        saveData[ 36 ] = 3;
        Player.lives = 3;
        savedCounter4 = 0;
        Player.status = 0;
        counter4 = 0;
        saveData[ 37 ] = 0;
    }

    /**
     * Packs the saved counters, not the live ones, into bytes 20 to 35 and writes the whole array
     * to the record store; a value of 0x01020304 becomes bytes 1, 2, 3, 4.
     */
    private static void writeSaveData()
    {
        try
        {
            // Counters are stored big-endian in bytes 20..35
            saveData[ 20 ] = ( byte ) ( savedCounter1 >> 24 );
            saveData[ 21 ] = ( byte ) ( savedCounter1 >>> 16 );
            saveData[ 22 ] = ( byte ) ( savedCounter1 >>> 8 );
            saveData[ 23 ] = ( byte ) savedCounter1;
            saveData[ 24 ] = ( byte ) ( savedCounter2 >> 24 );
            saveData[ 25 ] = ( byte ) ( savedCounter2 >>> 16 );
            saveData[ 26 ] = ( byte ) ( savedCounter2 >>> 8 );
            saveData[ 27 ] = ( byte ) savedCounter2;
            saveData[ 28 ] = ( byte ) ( savedCounter3 >> 24 );
            saveData[ 29 ] = ( byte ) ( savedCounter3 >>> 16 );
            saveData[ 30 ] = ( byte ) ( savedCounter3 >>> 8 );
            saveData[ 31 ] = ( byte ) savedCounter3;
            saveData[ 32 ] = ( byte ) ( savedCounter4 >> 24 );
            saveData[ 33 ] = ( byte ) ( savedCounter4 >>> 16 );
            saveData[ 34 ] = ( byte ) ( savedCounter4 >>> 8 );
            saveData[ 35 ] = ( byte ) savedCounter4;

            if ( unlockFlag )
            {
                saveData[ 49 ] = 1;
            }
            else
            {
                saveData[ 49 ] = 0;
            }

            saveRecord( "Spidey5", saveData, 0, saveData.length, ( byte[] ) null );
        }
        catch ( Exception e )
        {
            // a failed save is ignored
        }
    }

    private static void loadSaveData()
    {
        // With no stored record, a fresh one is built and written immediately, so the next load
        // finds it.
        if ( ( saveData = readRecord( "Spidey5" ) ) == null )
        {
            resetSaveData();
            writeSaveData();
        }
        else
        {
            // Each byte is masked with 0xff so that bytes of 128 or more do not sign-extend into
            // the higher bits; both the live and saved counters take the value.
            counter1 = savedCounter1 = ( saveData[ 20 ] & 0xff ) << 24 | ( saveData[ 21 ] & 0xff ) << 16 | ( saveData[ 22 ] & 0xff ) << 8 | saveData[ 23 ] & 0xff;
            counter2 = savedCounter2 = ( saveData[ 24 ] & 0xff ) << 24 | ( saveData[ 25 ] & 0xff ) << 16 | ( saveData[ 26 ] & 0xff ) << 8 | saveData[ 27 ] & 0xff;
            counter3 = savedCounter3 = ( saveData[ 28 ] & 0xff ) << 24 | ( saveData[ 29 ] & 0xff ) << 16 | ( saveData[ 30 ] & 0xff ) << 8 | saveData[ 31 ] & 0xff;
            counter4 = savedCounter4 = ( saveData[ 32 ] & 0xff ) << 24 | ( saveData[ 33 ] & 0xff ) << 16 | ( saveData[ 34 ] & 0xff ) << 8 | saveData[ 35 ] & 0xff;
            Player.lives = saveData[ 36 ];
            unlockFlag = saveData[ 49 ] == 1;
            // Byte 37 is cleared only in memory; it reaches storage on the next write.
            saveData[ 37 ] = 0;
        }

        // Fall back to the first allowed mode if the stored one is unknown
        boolean found = false;

        for ( int i = 0;  i < allowedModes.length;  i++ )
        {
            if ( allowedModes[ i ] == saveData[ 0 ] )
            {
                found = true;
                break;
            }
        }

        if ( !found )
        {
            saveData[ 0 ] = ( byte ) allowedModes[ 0 ];
        }
    }

    /**
     * Writing and then reloading leaves the live counters, lives and unlock flag matching the
     * reset record, while the first six bytes (mode and sound settings among them) survive the
     * reset.
     */
    private static void resetProgress()
    {
        try
        {
            // Keep the first six settings bytes across the reset
            byte[] settings = new byte[ 6 ];

            for ( int i = 0;  i < 6;  i++ )
            {
                settings[ i ] = saveData[ i ];
            }

            resetSaveData();

            for ( int i = 0;  i < 6;  i++ )
            {
                saveData[ i ] = settings[ i ];
            }

            writeSaveData();
            loadSaveData();
        }
        catch ( Exception e )
        {
            // a failed reset is ignored
        }
    }

    private static void drawText( int unused1, int unused2, String text, int x, int y, int anchor )
    {
        fontTable[ 3 ].setStyle( 0 );
        fontTable[ 3 ].drawString( screenGraphics, text, x, y, anchor );
    }

    private static void setSoundMode( int mode )
    {
        saveData[ 1 ] = ( byte ) mode;
    }

    private static boolean isSoundOn()
    {
        if ( saveData[ 1 ] > 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Ignores negative ids and replaces ids 3 to 7 with randomRange(3, 8). While a sound is
     * playing, an id below 8 is never interrupted, and any other sound is replaced only by one
     * with a strictly lower priority value. currentSound changes only when the sound actually
     * starts.
     */
    static void playSound( int unused, int soundId, boolean unusedFlag )
    {
        if ( soundId < 0 )
        {
            return;
        }

        if ( soundId >= 3 && soundId <= 7 )
        {
            soundId = randomRange( 3, 8 );
        }

        if ( isSoundPlaying( 0 ) && currentSound < 8 )
        {
            return;
        }

        if ( isSoundPlaying( 0 ) && soundPriorities[ soundId ] >= soundPriorities[ currentSound ] )
        {
            return;
        }

        // Bit 0 enables ids below 8, bit 1 enables the rest
        if ( ( saveData[ 1 ] & 1 ) == 1 && soundId < 8 || ( saveData[ 1 ] & 2 ) == 2 && soundId >= 8 )
        {
            Engine.play( 0, soundId, 1, 100, soundPriorities[ soundId ] );
            currentSound = soundId;
        }
    }

    /**
     * Any exception from the engine is reported as not playing, so playSound then goes ahead.
     */
    private static boolean isSoundPlaying( int channel )
    {
        try
        {
            return Engine.isPlaying( channel );
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    static void stopSound( int unused )
    {
        // Stopping and pausing are skipped when saveData[1] is zero.
        if ( isSoundOn() )
        {
            Engine.stop( 0 );
        }
    }

    private static void pauseSound( int unused )
    {
        if ( isSoundOn() )
        {
            Engine.pause( 0 );
        }
    }

    private static void playSelectSound()
    {
        playSound( 0, 21, false );
    }

    private static void playEffectSound()
    {
        playSound( 0, 8, false );
    }

    /**
     * Converts pixels to 16 px tiles and treats flag 8 as blocking. Because the map edge reports
     * flag 8, points outside the map are never walkable. The arithmetic shift rounds toward
     * negative infinity, so x from -15 to -1 lands in column -1.
     */
    public static boolean isTileWalkable( int x, int y )
    {
        if ( !tileHasFlag( x >> 4, y >> 4, 8 ) )
        {
            return true;
        }

        return false;
    }

    public static boolean isTileFlagged( int x, int y )
    {
        return tileHasFlag( x / 16, y / 16, 2 );
    }

    /**
     * Inside the bounds of layer 1, a tile id of 255 or more matches only flag 0, and other ids
     * are looked up in tileFlags.
     */
    private static boolean tileHasFlag( int column, int row, int flag )
    {
        if ( column >= 0 && row >= 0 && column < Engine.getLayerWidth( 1 ) && row < Engine.getLayerHeight( 1 ) )
        {
            int tile;

            if ( ( tile = Engine.getTile( 1, column, row ) ) >= 255 )
            {
                if ( flag == 0 )
                {
                    return true;
                }

                return false;
            }

            if ( ( tileFlags[ tile ] & flag ) != 0 )
            {
                return true;
            }

            return false;
        }

        // Outside the map counts as having flags 4 and 8
        if ( ( 0xc & flag ) != 0 )
        {
            return true;
        }

        return false;
    }
}
