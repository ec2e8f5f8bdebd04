public final class FontRenderer extends GameState
{
  private boolean enabled;
  private int toggleState;
  private byte[] fontWidths;
  private byte[] altFontWidths;
  private String[] strings;
  private int[] lineSpacing;
  private int numLines;
  private int margins;
  private int[] menuActions;
  private int itemId;
  private boolean resetKeys;
  private int mode2;
  /**
   * Indexed by the values in achievementsIds, so it needs more entries than the largest of them.
   */
  private boolean[] achievementAchieved = new boolean[ 17 ];
  private int correctScore;
  private int evaluationFlags;
  private boolean menuWrapAround = true;
  private static final byte[] achievementsIds = { 1, 10, 11, 12, 13, 14, 15, 16 };
  private int[] evaluations;
  private int[] scores;
  private int imageFormat;
  private int roundNb;
  private int resourceId;
  private int[][] frustration;
  private int[] sprites;
  private int[] figureInfo;
  private boolean contrast;
  private boolean[] achievements;
  private int nbOutsider;
  private String achievementsNamesJustAchieved;
  private String achievementsNamesToDisplay;
  private byte menuColor;

  // Wraps a string resource at a fixed width; "<VER>" is replaced by the version string and "\N" forces a line break.
  private String[] wrapTextResource( int textId, int width, int fontSize )
  {
    // Only the bits above the low 8 of the per-resource value serve as the spacing added after
    // each character.
    int spacing = this.lineSpacing[ textId ] >> 8;
    byte[] widths = this.fontWidths;
    String source = this.strings[ textId ];
    String expanded = "";
    for( int idx = 0; idx < source.length(); idx++ )
    {
      char ch = source.charAt( idx );
      if( ch == '<' )
      {
        if( source.charAt( idx + 1 ) == 'V' && source.charAt( idx + 2 ) == 'E' && source.charAt( idx + 3 ) == 'R' && source.charAt( idx + 4 ) == '>' )
        {
          expanded = expanded + this.versionString;
          idx += 4;
        }
        else
        {
          expanded = expanded + ch;
        }
      }
      else
      {
        expanded = expanded + ch;
      }
    }
    String text = expanded;
    int textLength = expanded.length();
    int horizontalSpacing = 0;
    int betweenWordsIdx = -1;
    int horizontalSpacingBetweenWords = 0;
    int maxNumLines = 0;
    boolean newlineProcessed = false;
    for( int idx = 0; idx < textLength; idx++ )
    {
      char ch = text.charAt( idx );
      // Only the low byte of a character indexes the width table, so the table needs 256 entries
      // and characters above 255 take the width of a lower entry.
      int charWidth = widths[ ch & 0xFF ];
      if( ch == ' ' )
      {
        // A break at a space is only taken when an earlier space on the same line exists, so a
        // line whose first word is wider than the limit is never split and may exceed it.
        if( betweenWordsIdx != -1 )
        {
          if( horizontalSpacing > 8000 )
          {
            newlineProcessed = true;
            // Rewinds to the last space; the loop increment restarts measuring on the character
            // after it, so the word that overflowed is measured again on the new line.
            idx = betweenWordsIdx;
            horizontalSpacing = horizontalSpacingBetweenWords;
            betweenWordsIdx = -1;
          }
          else
          {
            betweenWordsIdx = idx;
            horizontalSpacingBetweenWords = horizontalSpacing;
          }
        }
        else
        {
          betweenWordsIdx = idx;
          horizontalSpacingBetweenWords = horizontalSpacing;
        }
      }
      else if( idx == textLength - 1 )
      {
        // The last character always closes the line: if adding it overflows and a space exists,
        // the break goes at that space and the tail is rescanned; otherwise it stays on this line.
        if( betweenWordsIdx != -1 && horizontalSpacing + charWidth > 8000 )
        {
          newlineProcessed = true;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
        }
      }
      else if( ch == '\\' && idx < textLength - 1 && text.charAt( idx + 1 ) == 'N' )
      {
        // When the text before "\N" is already too wide, the break goes at the last space instead,
        // and the "\N" is scanned again on the following line.
        if( horizontalSpacing > 8000 && betweenWordsIdx != -1 )
        {
          newlineProcessed = true;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
        }
        else
        {
          newlineProcessed = true;
          idx++;
          betweenWordsIdx = -1;
        }
      }
      int nextSpacing;
      if( !newlineProcessed && idx != textLength - 1 )
      {
        nextSpacing = horizontalSpacing + charWidth;
      }
      else
      {
        maxNumLines++;
        nextSpacing = 0;
        newlineProcessed = false;
      }
      // Spacing is added after every character; on a new line it is added to 0, so the first
      // character starts at spacing.
      horizontalSpacing = nextSpacing + spacing;
    }
    // Empty text gives a zero-length array, so a caller taking element 0 needs at least one
    // character.
    String[] lines = new String[ maxNumLines ];
    horizontalSpacing = 0;
    int startOfLineIdx = 0;
    int nextLineStartIdx = 0;
    betweenWordsIdx = -1;
    horizontalSpacingBetweenWords = 0;
    int lineIdx = 0;
    String temporaryTextLine = "";
    boolean newlineProcessed2 = false;
    // This pass must make exactly the same break decisions as the counting pass above, because
    // lines was sized from that count; a break taken here but not there would write past the end
    // of the array.
    for( int idx = 0; idx < textLength; idx++ )
    {
      char ch = text.charAt( idx );
      int charWidth = widths[ ch & 0xFF ];
      if( ch == ' ' )
      {
        if( betweenWordsIdx != -1 )
        {
          if( horizontalSpacing > 8000 )
          {
            newlineProcessed2 = true;
            int endOfLineIdx = betweenWordsIdx - 1;
            // The next line starts one past the space, so the space itself is dropped; after idx =
            // betweenWordsIdx the loop's own increment resumes scanning there.
            nextLineStartIdx = betweenWordsIdx + 1;
            idx = betweenWordsIdx;
            horizontalSpacing = horizontalSpacingBetweenWords;
            betweenWordsIdx = -1;
            // Cuts the line back to just before the remembered space; with startOfLineIdx 0 and
            // the space at 5, the kept length is 4 - 0 + 1 = 5 characters.
            temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
          }
          else
          {
            betweenWordsIdx = idx;
            horizontalSpacingBetweenWords = horizontalSpacing;
          }
        }
        else
        {
          betweenWordsIdx = idx;
          horizontalSpacingBetweenWords = horizontalSpacing;
        }
      }
      else if( idx == textLength - 1 )
      {
        if( betweenWordsIdx != -1 && horizontalSpacing + charWidth > 8000 )
        {
          newlineProcessed2 = true;
          int endOfLineIdx = betweenWordsIdx - 1;
          nextLineStartIdx = betweenWordsIdx + 1;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
          temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
        }
      }
      else if( ch == '\\' && idx < textLength - 1 && text.charAt( idx + 1 ) == 'N' )
      {
        if( horizontalSpacing > 8000 && betweenWordsIdx != -1 )
        {
          newlineProcessed2 = true;
          int endOfLineIdx = betweenWordsIdx - 1;
          nextLineStartIdx = betweenWordsIdx + 1;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
          temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
        }
        else
        {
          newlineProcessed2 = true;
          // "\N" is two characters, so the next line begins two past the backslash and the marker
          // is never copied into a line.
          nextLineStartIdx = idx + 2;
          idx++;
          betweenWordsIdx = -1;
        }
      }
      int nextSpacing;
      if( !newlineProcessed2 && idx != textLength - 1 )
      {
        temporaryTextLine = temporaryTextLine + ch;
        nextSpacing = horizontalSpacing + charWidth;
      }
      else
      {
        // On a forced break the current character is the space or marker that caused it, so it is
        // not copied; only a plain end of text keeps it.
        if( !newlineProcessed2 )
        {
          temporaryTextLine = temporaryTextLine + ch;
        }
        lines[ lineIdx ] = temporaryTextLine;
        lineIdx++;
        nextSpacing = 0;
        newlineProcessed2 = false;
        startOfLineIdx = nextLineStartIdx;
        temporaryTextLine = "";
      }
      horizontalSpacing = nextSpacing + spacing;
    }
    return lines;
  }

  // Splits the text into lines no wider than screenWidth; "\N" forces a line break.
  public final String[] wrapText( String str, int screenWidth, int fontSize, int spacing )
  {
    this.numLines = 0;
    byte[] widths = this.fontWidths;
    // Sizes below 8 are measured with the alternate width table.
    if( fontSize < 8 )
    {
      widths = this.altFontWidths;
    }
    String text = str;
    int textLength = str.length();
    int horizontalSpacing = 0;
    int betweenWordsIdx = -1;
    int horizontalSpacingBetweenWords = 0;
    int maxNumLines = 0;
    boolean newlineProcessed = false;
    for( int idx = 0; idx < textLength; idx++ )
    {
      char ch = text.charAt( idx );
      int charWidth = widths[ ch & 0xFF ];
      if( ch == ' ' )
      {
        if( betweenWordsIdx != -1 )
        {
          if( horizontalSpacing > screenWidth )
          {
            newlineProcessed = true;
            idx = betweenWordsIdx;
            horizontalSpacing = horizontalSpacingBetweenWords;
            betweenWordsIdx = -1;
          }
          else
          {
            betweenWordsIdx = idx;
            horizontalSpacingBetweenWords = horizontalSpacing;
          }
        }
        else
        {
          betweenWordsIdx = idx;
          horizontalSpacingBetweenWords = horizontalSpacing;
        }
      }
      else if( idx == textLength - 1 )
      {
        if( betweenWordsIdx != -1 && horizontalSpacing + charWidth > screenWidth )
        {
          newlineProcessed = true;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
        }
      }
      else if( ch == '\\' && idx < textLength - 1 && text.charAt( idx + 1 ) == 'N' )
      {
        if( horizontalSpacing > screenWidth && betweenWordsIdx != -1 )
        {
          newlineProcessed = true;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
        }
        else
        {
          newlineProcessed = true;
          idx++;
          betweenWordsIdx = -1;
        }
      }
      int nextSpacing;
      if( !newlineProcessed && idx != textLength - 1 )
      {
        nextSpacing = horizontalSpacing + charWidth;
      }
      else
      {
        maxNumLines++;
        nextSpacing = 0;
        newlineProcessed = false;
      }
      horizontalSpacing = nextSpacing + spacing;
    }
    // Same two-pass scheme as wrapTextResource with screenWidth as the limit; the passes must stay
    // in step so lineIdx never passes maxNumLines.
    String[] lines = new String[ maxNumLines ];
    horizontalSpacing = 0;
    int startOfLineIdx = 0;
    int nextLineStartIdx = 0;
    betweenWordsIdx = -1;
    horizontalSpacingBetweenWords = 0;
    int lineIdx = 0;
    String temporaryTextLine = "";
    boolean newlineProcessed2 = false;
    for( int idx = 0; idx < textLength; idx++ )
    {
      char ch = text.charAt( idx );
      int charWidth = widths[ ch & 0xFF ];
      if( ch == ' ' )
      {
        if( betweenWordsIdx != -1 )
        {
          if( horizontalSpacing > screenWidth )
          {
            newlineProcessed2 = true;
            int endOfLineIdx = betweenWordsIdx - 1;
            nextLineStartIdx = betweenWordsIdx + 1;
            idx = betweenWordsIdx;
            horizontalSpacing = horizontalSpacingBetweenWords;
            betweenWordsIdx = -1;
            temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
          }
          else
          {
            betweenWordsIdx = idx;
            horizontalSpacingBetweenWords = horizontalSpacing;
          }
        }
        else
        {
          betweenWordsIdx = idx;
          horizontalSpacingBetweenWords = horizontalSpacing;
        }
      }
      else if( idx == textLength - 1 )
      {
        if( betweenWordsIdx != -1 && horizontalSpacing + charWidth > screenWidth )
        {
          newlineProcessed2 = true;
          int endOfLineIdx = betweenWordsIdx - 1;
          nextLineStartIdx = betweenWordsIdx + 1;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
          temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
        }
      }
      else if( ch == '\\' && idx < textLength - 1 && text.charAt( idx + 1 ) == 'N' )
      {
        if( horizontalSpacing > screenWidth && betweenWordsIdx != -1 )
        {
          newlineProcessed2 = true;
          int endOfLineIdx = betweenWordsIdx - 1;
          nextLineStartIdx = betweenWordsIdx + 1;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
          temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
        }
        else
        {
          newlineProcessed2 = true;
          nextLineStartIdx = idx + 2;
          idx++;
          betweenWordsIdx = -1;
        }
      }
      int nextSpacing;
      if( !newlineProcessed2 && idx != textLength - 1 )
      {
        temporaryTextLine = temporaryTextLine + ch;
        nextSpacing = horizontalSpacing + charWidth;
      }
      else
      {
        if( !newlineProcessed2 )
        {
          temporaryTextLine = temporaryTextLine + ch;
        }
        lines[ lineIdx ] = temporaryTextLine;
        lineIdx++;
        nextSpacing = 0;
        newlineProcessed2 = false;
        startOfLineIdx = nextLineStartIdx;
        temporaryTextLine = "";
      }
      horizontalSpacing = nextSpacing + spacing;
    }
    return lines;
  }

  /**
   * Spacing falls between characters, not after the last one: widths 5 and 6 with spacing 1 give
   * 12. Empty text gives minus spacingBetweenChars.
   */
  public final int measureText( String text, int spacingBetweenChars, boolean doSmallFont )
  {
    int textLength = text.length();
    int w = ( textLength - 1 ) * spacingBetweenChars;
    if( doSmallFont )
    {
      for( int b = 0; b < textLength; b++ )
      {
        w += this.altFontWidths[ text.charAt( b ) & 0xFF ];
      }
    }
    else
    {
      for( int b = 0; b < textLength; b++ )
      {
        w += this.fontWidths[ text.charAt( b ) & 0xFF ];
      }
    }
    return w;
  }

  /**
   * Characters are skipped while the running offset h is negative; from the first one starting at
   * 0 or later they are kept until screenWidth runs out. With h = -10, widths 6 and diff 1, h goes
   * to -3 then 4, so the third character is the first kept. A character straddling 0 is dropped
   * whole.
   */
  public final String clipText( String text, int h, int diff, int where, int screenWidth )
  {
    byte[] widths = this.fontWidths;
    int textLength;
    if( ( textLength = text.length() ) <= 0 )
    {
      return "";
    }
    String newText = "";
    // Values of where up to 4 select the small font table.
    if( where <= 4 )
    {
      widths = this.altFontWidths;
    }
    for( int idx = 0; idx < textLength; idx++ )
    {
      char ch = text.charAt( idx );
      int w = widths[ ch & 0xFF ];
      if( h >= 0 )
      {
        if( ( screenWidth -= w + diff ) < 0 )
        {
          return newText;
        }
        newText = newText + ch;
      }
      h += w + diff;
    }
    return newText;
  }

  /**
   * Returns the offset at which the first character starting at 0 or later begins, not a character
   * index; with the numbers in clipText it returns 4. A non-negative h is returned unchanged;
   * empty text, or text lying entirely left of 0, gives 0.
   */
  public final int findCutIndex( String text, int h, int diff, int where )
  {
    byte[] widths = this.fontWidths;
    int textLength;
    if( ( textLength = text.length() ) <= 0 )
    {
      return 0;
    }
    if( where <= 4 )
    {
      widths = this.altFontWidths;
    }
    for( int idx = 0; idx < textLength; idx++ )
    {
      int w = widths[ text.charAt( idx ) & 0xFF ] + diff;
      if( h >= 0 )
      {
        return h;
      }
      h += w;
    }
    return 0;
  }

  /**
   * Acts only when mode2 is 4 and always returns 0. The side with the higher value,
   * evaluationFlags or resourceId, gains the difference in scores while the other loses it, and
   * gets 2 in evaluations; a tie gives each side 1.
   */
  private int updateRoundStats()
  {
    if( this.mode2 == 4 )
    {
      if( this.imageFormat > this.roundNb )
      {
        if( this.gameType == 16 && !this.contrast )
        {
          int achievementsBitMask = 0;
          for( int idx = 0; idx < this.achievements.length; idx++ )
          {
            if( idx == 1 && !this.achievements[ idx ] )
            {
              this.achievements[ idx ] = true;
              // In source "\\N" is a backslash then N, the break marker wrapText recognises, so
              // the accumulated names later split one per line.
              this.achievementsNamesToDisplay = this.achievementsNamesToDisplay + wrapText( getString( 181 ), 8000, 16, 0 )[ 0 ] + "\\N";
            }
            if( this.achievements[ idx ] )
            {
              // Each flag becomes bit idx, which holds only while there are at most 32 flags.
              achievementsBitMask |= 1 << idx;
            }
          }
          this.statValues[ 265 ] = achievementsBitMask;
          // achievementsIds maps resourceId 0 to 7 onto entries of achievementAchieved; any other
          // resourceId throws here.
          if( !this.achievementAchieved[ achievementsIds[ this.resourceId ] ] )
          {
            this.achievementAchieved[ achievementsIds[ this.resourceId ] ] = true;
            // Names for ids 1, 10, 11, 12 and 15 are never appended, matching the entries forced
            // to true below.
            if( achievementsIds[ this.resourceId ] != 1 && achievementsIds[ this.resourceId ] != 10 && achievementsIds[ this.resourceId ] != 11 && achievementsIds[ this.resourceId ] != 15 && achievementsIds[ this.resourceId ] != 12 )
            {
              this.achievementsNamesJustAchieved = this.achievementsNamesJustAchieved + wrapTextResource( 35 + achievementsIds[ this.resourceId ], 8000, 8 )[ 0 ] + "\\N";
            }
          }
          int achievedBitMask = 0;
          for( int idx = 0; idx < this.achievementAchieved.length; idx++ )
          {
            // these entries always count as achieved
            if( idx == 1 || idx == 10 || idx == 11 || idx == 15 || idx == 12 )
            {
              this.achievementAchieved[ idx ] = true;
            }
            if( this.achievementAchieved[ idx ] )
            {
              achievedBitMask |= 1 << idx;
            }
          }
          // With 17 entries this mask uses bits 0 to 16.
          this.statValues[ 21 ] = achievedBitMask;
          updateStats();
        }
        if( this.contrast )
        {
          this.nbOutsider++;
          this.statValues[ 270 ] = this.nbOutsider;
          updateStats();
        }
        int diff = this.imageFormat - this.roundNb;
        this.scores[ this.evaluationFlags ] += diff;
        this.scores[ this.resourceId ] -= diff;
        this.evaluations[ this.evaluationFlags ] += 2;
        int previousIdx = this.evaluationFlags;
        int achievementToDisplay = this.resourceId;
        int numberOfAchievementsNeededToWin = 27;
        if( this.correctScore > 61 )
        {
          previousIdx = -1;
          achievementToDisplay = -1;
          if( this.correctScore > 67 )
          {
            numberOfAchievementsNeededToWin = 68;
          }
          else if( this.correctScore > 66 )
          {
            numberOfAchievementsNeededToWin = 67;
          }
          else
          {
            numberOfAchievementsNeededToWin = 63;
          }
          // Above 61 both ids are replaced by their positions in figureInfo, above 55 by positions
          // in sprites; each must be present there, since a -1 left by a missed search is then
          // used as an index into frustration.
          for( int idx = 0; idx < this.figureInfo.length; idx++ )
          {
            if( this.figureInfo[ idx ] == this.evaluationFlags )
            {
              previousIdx = idx;
            }
            if( this.figureInfo[ idx ] == this.resourceId )
            {
              achievementToDisplay = idx;
            }
          }
        }
        else if( this.correctScore > 55 )
        {
          previousIdx = -1;
          achievementToDisplay = -1;
          numberOfAchievementsNeededToWin = 58;
          for( int idx = 0; idx < this.sprites.length; idx++ )
          {
            if( this.sprites[ idx ] == this.evaluationFlags )
            {
              previousIdx = idx;
            }
            if( this.sprites[ idx ] == this.resourceId )
            {
              achievementToDisplay = idx;
            }
          }
        }
        // frustration[a][b] accumulates a's value against b, so the two cells form a running
        // head-to-head total for the pair.
        this.frustration[ previousIdx ][ achievementToDisplay ] += this.imageFormat;
        this.frustration[ achievementToDisplay ][ previousIdx ] += this.roundNb;
        // The head-to-head leader gets an extra point only when correctScore exceeds the threshold
        // chosen above: 65 against 63 qualifies, 67 against 67 does not. Equal totals give neither
        // side the point.
        if( this.correctScore > numberOfAchievementsNeededToWin )
        {
          if( this.frustration[ previousIdx ][ achievementToDisplay ] > this.frustration[ achievementToDisplay ][ previousIdx ] )
          {
            this.evaluations[ previousIdx ]++;
            if( this.gameType == 16 && !this.achievements[ 4 ] )
            {
              int achievementsBitMask = 0;
              this.achievements[ 4 ] = true;
              this.achievementsNamesToDisplay = this.achievementsNamesToDisplay + wrapText( getString( 184 ), 8000, 16, 0 )[ 0 ] + "\\N";
              for( int idx = 0; idx < this.achievements.length; idx++ )
              {
                if( this.achievements[ idx ] )
                {
                  achievementsBitMask |= 1 << idx;
                }
              }
              this.statValues[ 265 ] = achievementsBitMask;
              updateStats();
            }
          }
          else
            if( this.frustration[ previousIdx ][ achievementToDisplay ] < this.frustration[ achievementToDisplay ][ previousIdx ] )
            {
              this.evaluations[ achievementToDisplay ]++;
            }
        }
      }
      else if( this.imageFormat < this.roundNb )
      {
        int diff = this.roundNb - this.imageFormat;
        this.scores[ this.evaluationFlags ] -= diff;
        this.scores[ this.resourceId ] += diff;
        this.evaluations[ this.resourceId ] += 2;
        int previousIdx = this.evaluationFlags;
        int achievementToDisplay = this.resourceId;
        int achievementsNeededToWin = 27;
        if( this.correctScore > 61 )
        {
          previousIdx = -1;
          achievementToDisplay = -1;
          if( this.correctScore > 67 )
          {
            achievementsNeededToWin = 68;
          }
          else if( this.correctScore > 66 )
          {
            achievementsNeededToWin = 67;
          }
          else
          {
            achievementsNeededToWin = 63;
          }
          for( int idx = 0; idx < this.figureInfo.length; idx++ )
          {
            if( this.figureInfo[ idx ] == this.evaluationFlags )
            {
              previousIdx = idx;
            }
            if( this.figureInfo[ idx ] == this.resourceId )
            {
              achievementToDisplay = idx;
            }
          }
        }
        else if( this.correctScore > 55 )
        {
          previousIdx = -1;
          achievementToDisplay = -1;
          achievementsNeededToWin = 58;
          for( int idx = 0; idx < this.sprites.length; idx++ )
          {
            if( this.sprites[ idx ] == this.evaluationFlags )
            {
              previousIdx = idx;
            }
            if( this.sprites[ idx ] == this.resourceId )
            {
              achievementToDisplay = idx;
            }
          }
        }
        this.frustration[ previousIdx ][ achievementToDisplay ] += this.imageFormat;
        this.frustration[ achievementToDisplay ][ previousIdx ] += this.roundNb;
        if( this.correctScore > achievementsNeededToWin )
        {
          if( this.frustration[ previousIdx ][ achievementToDisplay ] > this.frustration[ achievementToDisplay ][ previousIdx ] )
          {
            this.evaluations[ previousIdx ]++;
          }
          else
            if( this.frustration[ previousIdx ][ achievementToDisplay ] < this.frustration[ achievementToDisplay ][ previousIdx ] )
            {
              this.evaluations[ achievementToDisplay ]++;
            }
        }
      }
      else if( this.imageFormat == this.roundNb )
      {
        this.evaluations[ this.resourceId ]++;
        this.evaluations[ this.evaluationFlags ]++;
        int achievementsNeededToWin = 27;
        int previousIdx = this.evaluationFlags;
        int achievementToDisplay = this.resourceId;
        if( this.correctScore > 61 )
        {
          previousIdx = -1;
          achievementToDisplay = -1;
          if( this.correctScore > 67 )
          {
            achievementsNeededToWin = 68;
          }
          else if( this.correctScore > 66 )
          {
            achievementsNeededToWin = 67;
          }
          else
          {
            achievementsNeededToWin = 63;
          }
          for( int idx = 0; idx < this.figureInfo.length; idx++ )
          {
            if( this.figureInfo[ idx ] == this.evaluationFlags )
            {
              previousIdx = idx;
            }
            if( this.figureInfo[ idx ] == this.resourceId )
            {
              achievementToDisplay = idx;
            }
          }
        }
        else if( this.correctScore > 55 )
        {
          previousIdx = -1;
          achievementToDisplay = -1;
          achievementsNeededToWin = 58;
          for( int idx = 0; idx < this.sprites.length; idx++ )
          {
            if( this.sprites[ idx ] == this.evaluationFlags )
            {
              previousIdx = idx;
            }
            if( this.sprites[ idx ] == this.resourceId )
            {
              achievementToDisplay = idx;
            }
          }
        }
        // Adding the same 45 to both cells keeps their difference, so only earlier results decide
        // the point below.
        this.frustration[ previousIdx ][ achievementToDisplay ] += 45;
        this.frustration[ achievementToDisplay ][ previousIdx ] += 45;
        if( this.correctScore > achievementsNeededToWin )
        {
          if( this.frustration[ previousIdx ][ achievementToDisplay ] > this.frustration[ achievementToDisplay ][ previousIdx ] )
          {
            this.evaluations[ previousIdx ]++;
          }
          else
            if( this.frustration[ previousIdx ][ achievementToDisplay ] < this.frustration[ achievementToDisplay ][ previousIdx ] )
            {
              this.evaluations[ achievementToDisplay ]++;
            }
        }
      }
    }
    return 0;
  }

  /**
   * nbChoices must equal the rows filled below, 3, or 4 when gameState is true; menuActions holds
   * each row's action at the same position and needs at least that many slots.
   */
  private void buildMenu( boolean gameState )
  {
    int nbChoices = 0;
    nbChoices++;
    String[] menu;
    int menuCounter = 0;
    if( gameState )
    {
      nbChoices++;
    }
    nbChoices++;
    nbChoices++;
    menu = new String[ nbChoices ];
    menu[ menuCounter ] = getString( 140 );
    this.menuActions[ menuCounter++ ] = 11;
    if( gameState )
    {
      menu[ menuCounter ] = getString( 75 );
      this.menuActions[ menuCounter++ ] = 53;
    }
    if( !this.enabled )
    {
      menu[ menuCounter ] = getString( 11 ) + " " + getString( 14 );
    }
    else
    {
      menu[ menuCounter ] = this.toggleState == 1 ? getString( 12 ) : getString( 13 );
    }
    this.menuActions[ menuCounter++ ] = 6;
    menu[ menuCounter ] = getString( 28 );
    // The last row does not advance menuCounter since nothing follows it.
    this.menuActions[ menuCounter ] = 8;
    // The list starts 3 margins down and is 6 margins shorter than the window, leaving equal space
    // above and below: margins 10 and winHeight 320 give y 30 and height 260, ending at 290.
    initList( 0, this.margins * 3, this.winWidth, this.winHeight - ( this.margins * 6 ), menu, 2, 0, 0, this.menuColor, 1, this.itemId, 0, this.menuWrapAround );
    setMessageIds( -1, -1, -1, false );
    this.resetKeys = true;
  }

}
