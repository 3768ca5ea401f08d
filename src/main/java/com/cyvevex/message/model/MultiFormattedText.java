/*
 * Holds an ordered list of FormattedText runs that share one alignment and font table index, and
 * concatenates their clear and encoded texts. parseText hands marked-up input to
 * FormattedTextParser. The constructors instead copy the given runs, rebuilding each with the
 * shared alignment and index. toString writes at most one alignment marker, taken from the first
 * run, ahead of the runs' own formatted strings.
 */
package com.cyvevex.message.model;

import com.cyvevex.message.client.obfuscated.EncoderRegistry;
import com.cyvevex.message.client.obfuscated.HexCodec;
import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

public class MultiFormattedText implements KeyValue.KeyValueText {

    public static final List<Character> ALIGNMENTS = Arrays.asList('L', 'C','D');

    /**
     * True only when the text holds two or more marker runs; adjacent markers such as "%%B%%I"
     * count as one run, so text with a single run gives false.
     */
    public static boolean isMultiFormattedText(String formattedText) {
         int count = 0;
         Matcher m = FormattedTextParser.matcher(formattedText);
         while( m.find()) {
            count++;
         }

         if(count > 1) {
             return true;
         }

         return false;
     }

     public static MultiFormattedText parseText(String formattedText, int fontTableIndex) throws SecureMessagingSDKException {

         return FormattedTextParser.parse(formattedText, fontTableIndex);
     }


    public List<FormattedText> formattedTexts;

    /**
     * Leaves the list empty, so getFontTableIndex, getTextAlignment and toString, which read the
     * first run, throw IndexOutOfBoundsException until runs are added through
     * getFormattedTextList.
     */
    public MultiFormattedText() {
        formattedTexts = new ArrayList<FormattedText>();
    }
	
    public  MultiFormattedText(List<FormattedText> texts, char alignment) throws SecureMessagingSDKException {
    	this(texts, alignment, EncoderRegistry.defaultTableIndex());
    }

    public MultiFormattedText(List<FormattedText> texts, char alignment, int fontTableIndex) throws SecureMessagingSDKException {
        formattedTexts = new ArrayList<FormattedText>();

        // Null or empty input fails with -4864; a run with null or empty clear text fails with
        // -4865, even when earlier runs were accepted.
        if(texts == null || texts.isEmpty()) {
            throw new SecureMessagingSDKException(-4864);
        }

        for(FormattedText text : texts) {
            if(!HexCodec.isNullOrEmpty(text.getClearText())) {
                formattedTexts.add(new FormattedText(text.getClearText(), 
                                                    text.isBold(), 
                                                    text.isItalic(),
                                                    text.isInverse(), 
                                                    text.getColor(),  
                                                    alignment, fontTableIndex
                                                    ));
            } else {
                throw new SecureMessagingSDKException(-4865);
            }
        }
    }

    @Override
    public String getClearText() {
        StringBuilder clearText = new StringBuilder();

        for(FormattedText text : formattedTexts) {
            clearText.append(text.getClearText());
        }

        return clearText.toString();
    }

    @Override
    public String getEncodedText() {
        StringBuilder encodedText = new StringBuilder();

        for(FormattedText text : formattedTexts) {
            encodedText.append(text.getEncodedText());
        }

        return encodedText.toString();
    }
    
     /**
     * Gets the fonttableindex to use to interpret the text.
     *
     * @return The desired font table index.
     */
    public int getFontTableIndex(){
    	return formattedTexts.get(0).getFontTableIndex();
    }


    /**
     * Returns the live list, so changes made through it alter this object.
     */
    public List<FormattedText> getFormattedTextList() {
        return formattedTexts;
    }

    public char getTextAlignment() {
        return formattedTexts.get(0).getTextAlignment();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        char alignment = getTextAlignment();
        // Alignment 'C' gives a leading "%%C"; any character outside L, C and D, including '\0',
        // adds no marker.
        if(ALIGNMENTS.contains(alignment)) {
            sb.append("%%");
            sb.append(alignment);
        }

        for(FormattedText text : formattedTexts) {
            sb.append(text.toFormattedString());
        }

        return sb.toString();
    }
}
