/*
 * Splits a marked-up string into FormattedText segments and groups them into one
 * MultiFormattedText. parse records where each run of markers matched by FORMAT_PATTERN starts.
 * parseSegments then cuts the text at those offsets, so each segment begins at a marker run and
 * ends just before the next one. Any text before the first marker is not part of any segment.
 */
package com.cyvevex.message.model;

import com.cyvevex.message.client.obfuscated.HexCodec;
import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FormattedTextParser  {
    /**
     * One match is a whole run of adjacent markers, so "%%B%%Ihi%%Nyo" matches at 0 and 8 and
     * yields the segments "%%B%%Ihi" and "%%Nyo".
     */
    public static final Pattern FORMAT_PATTERN = Pattern.compile("(%%[N|R|G|B|K|L|C|D|S|I|A])+");

    static Matcher matcher(String text) {
        return FORMAT_PATTERN.matcher(text);
    }

    static MultiFormattedText parse(String text, int fontTableIndex) throws SecureMessagingSDKException {
        if(HexCodec.isNullOrEmpty(text)) {
            throw new SecureMessagingSDKException(-4841);
        }
        
            Matcher m = FormattedTextParser.matcher(text);

            List<Integer> segmentStarts = new LinkedList<Integer>();

            while( m.find()) {
                segmentStarts.add(m.start());
            }

            List<FormattedText> formattedTextList = parseSegments(text, fontTableIndex, segmentStarts);

            // The first segment's alignment is applied to every segment. Text with no marker gives
            // no segment, which the constructor rejects with -4864.
            char alignment = formattedTextList.isEmpty() ? '\0' : formattedTextList.get(0).getTextAlignment();
            return new MultiFormattedText(formattedTextList, alignment, fontTableIndex);
    }

    public static List<FormattedText> parseSegments(String text, int fontTableIndex, List<Integer> startList) throws SecureMessagingSDKException {
        int listSize = startList.size();

        List<FormattedText> formatedTextList = new LinkedList<FormattedText>();
        for(int i = 0; i < listSize; i++) {
            String segment = null;
            // The last start has no successor, so its segment runs to the end of the text.
            if(i == listSize-1) {
                segment = text.substring(startList.get(i));
            }
            else {
                segment = text.substring(startList.get(i), (startList.get(i+1)));
            }

            formatedTextList.add(FormattedText.parseText(segment, fontTableIndex));
        }

        return formatedTextList;
    }
}
