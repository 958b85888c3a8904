/*
 * Splits text into fixed-length slices, each starting at the beginning of a word, where words are
 * separated by any run of the given delimiter characters. next returns the slice at the current
 * position, then advance moves the position to the start of the following word. hasNext stops once
 * fewer than tokenLength characters remain. Slices are not cut at delimiters, so a slice can run
 * past the end of a short word.
 */
package org.elbetra.common;

import java.util.Iterator;

public class DelimitedTokenIterator implements Iterator<String>
{
    private final String text;
    private final int textLength;
    private final String delimiters;
    private final int tokenLength;
    private int position;

    public DelimitedTokenIterator(String text, String delimiters, int tokenLength)
    {
        this.text = text;
        this.textLength = text.length();
        this.delimiters = delimiters;
        this.tokenLength = tokenLength;
    }
    
    /**
     * Moves the position to the start of the next word. If the position is already on delimiters,
     * skipping them is enough. Otherwise it scans through the current word and the delimiter run
     * after it. For example, with "ab cd" at position 0 the position ends at 3.
     */
    private void advance()
    {
        if (skipDelimiters()) {
            return;
        }

        while (position < textLength) {
            char c = text.charAt(position++);
            if (delimiters.indexOf(c) >= 0) {
                skipDelimiters();
                break;
            }
        }
    }
    
    /**
     * Returns whether any delimiter was skipped, and leaves the position on the first
     * non-delimiter character or at the end of the text.
     */
    private boolean skipDelimiters()
    {
        boolean found = false;
        for (; position < textLength; ++position) {
            char c = text.charAt(position);
            if (delimiters.indexOf(c) < 0) {
                break;
            }
            found = true;
        }
        return found;
    }
    
    @Override
    public boolean hasNext()
    {
        // Compares against the full slice length, so a final word shorter than tokenLength yields
        // no slice. For example, "ab c" with length 2 yields only "ab".
        return position + tokenLength <= textLength;        
    }

    @Override
    public String next()
    {
        // The slice is taken before advancing, so the caller gets the word the position currently
        // points at.
        String word = text.substring(position, position + tokenLength);
        advance();
        return word;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }    
}
