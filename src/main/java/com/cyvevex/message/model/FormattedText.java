/*
 * Carries one text in clear and encoded form, together with its display flags. The full
 * constructor encodes the clear text with the encoder that EncoderRegistry picks by font table
 * index. parseText works the other way: it reads the markers found by the FormattedTextParser
 * pattern, strips them and decodes the rest. toFormattedString writes the colour and flag markers
 * back, and toString adds the alignment in front.
 */
package com.cyvevex.message.model;

import com.cyvevex.message.client.obfuscated.EncoderRegistry;
import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.util.regex.Matcher;

/**
 * A single text with its display format. The format travels as "%%X" markers in front of the
 * encoded text: L, C and D are the alignments, N, R, G, B and K the colours, and S, I and A set
 * bold, italic and inverse.
 */
public class FormattedText implements KeyValue.KeyValueText {

    /**
     * Both text fields start empty, so an instance made with the no-argument constructor never
     * holds null text.
     */
    public String clearText = "";
    public String encodedText = "";
    public boolean bold;
    public boolean italic;
    public boolean inverse;
    /**
     * One of N, R, G, B and K, or '\0' when the text carries no colour marker.
     */
    public char color;
    /**
     * One of {@link MultiFormattedText#ALIGNMENTS}, or '\0' when the text carries no alignment.
     */
    public char textAlignment;
    /**
     * Passed to EncoderRegistry.getEncoder to choose the encoder for both directions.
     */
    public int fontTableIndex;

    /**
     * An empty text, which KeyValue prints as no value.
     */
    public FormattedText() {
    }

    /**
     * The clear text is encoded here with the given font table.
     *
     * @throws SecureMessagingSDKException if the table cannot encode the text or is not active
     */
    public FormattedText(String clearText, boolean bold, boolean italic, boolean inverse, char color,
                         char textAlignment, int fontTableIndex) throws SecureMessagingSDKException {
        this.clearText = clearText;
        this.bold = bold;
        this.italic = italic;
        this.inverse = inverse;
        this.color = color;
        this.textAlignment = textAlignment;
        this.fontTableIndex = fontTableIndex;
        // Encoding runs after every field is set. If it throws, the caller never receives the
        // object.
        this.encodedText = EncoderRegistry.getEncoder(fontTableIndex).encode(clearText);
    }

    /**
     * Applies and strips every "%%X" marker, then decodes the rest with the given font table.
     * For example, "%%C%%SAB" gives the centred bold text "AB".
     *
     * @throws SecureMessagingSDKException if the table is not active or the text does not decode
     */
    public static FormattedText parseText(String text, int fontTableIndex) throws SecureMessagingSDKException {
        FormattedText formattedText = new FormattedText();
        formattedText.fontTableIndex = fontTableIndex;

        Matcher m = FormattedTextParser.matcher(text);
        while (m.find()) {
            // A match is a run of markers, three characters each.
            for (int i = m.start() + 2; i < m.end(); i += 3) {
                char marker = text.charAt(i);
                // Unknown letters are ignored. A later alignment or colour replaces an earlier
                // one, while the flags can only be switched on.
                switch (marker) {
                    case 'L': case 'C': case 'D': formattedText.textAlignment = marker; break;
                    case 'N': case 'R': case 'G': case 'B': case 'K': formattedText.color = marker; break;
                    case 'S': formattedText.bold = true; break;
                    case 'I': formattedText.italic = true; break;
                    case 'A': formattedText.inverse = true; break;
                }
            }
        }

        // replaceAll resets the matcher and removes every marker run, so encodedText keeps only
        // the text between them.
        formattedText.encodedText = m.replaceAll("");
        // Decoding sees the text without markers, so marker letters never reach the decoder.
        formattedText.clearText = EncoderRegistry.getEncoder(fontTableIndex).decode(formattedText.encodedText);
        return formattedText;
    }

    @Override
    public String getClearText() {
        return clearText;
    }

    @Override
    public String getEncodedText() {
        return encodedText;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isInverse() {
        return inverse;
    }

    public char getColor() {
        return color;
    }

    public char getTextAlignment() {
        return textAlignment;
    }

    public int getFontTableIndex() {
        return fontTableIndex;
    }

    /**
     * The colour and flag markers, then the encoded text. The alignment is left out, as
     * MultiFormattedText writes it once for all its texts.
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        // '\0' and any letter outside "NRGBK" give -1 from indexOf, so no colour marker is written
        // for them.
        if ("NRGBK".indexOf(color) != -1) sb.append("%%").append(color);
        if (bold) sb.append("%%S");
        if (italic) sb.append("%%I");
        if (inverse) sb.append("%%A");
        // Example: colour R with bold gives "%%R%%S" followed by the encoded text. parseText
        // accepts the markers in any order.
        return sb.append(encodedText).toString();
    }

    @Override
    public String toString() {
        // An alignment is written only when ALIGNMENTS contains it, and then it goes before all
        // the other markers.
        String alignment = MultiFormattedText.ALIGNMENTS.contains(textAlignment) ? "%%" + textAlignment : "";
        return alignment + toFormattedString();
    }
}
