/*
 * Converts text to and from HTML character references for bookmark data. escapeHtml replaces five
 * special characters with references. unescapeHtml decodes decimal and hexadecimal numeric
 * references and the five named entities in the entities table, looked up through findEntityCode,
 * and leaves unknown names intact.
 */
package com.fenronia.browser.bookmark;

import android.text.TextUtils;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class HtmlEntities
{
	/**
	 * Pairs of entity name and decimal code point, both stored as strings; the code is parsed on
	 * each lookup.
	 */
	private static String[][] entities = 
        { {"quot", "34"},
          {"amp", "38"}, 
          {"lt", "60"}, 
          {"gt", "62"},
          {"apos", "39"},
        };

    /**
     * Linear, case-sensitive search, so "AMP" is not found. Returns -1 for no match, which
     * unescapeHtml treats as an unknown entity.
     */
    private static int findEntityCode(String code) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i][0].equals(code)) {
                return Integer.valueOf(entities[i][1]);
            }
        }
        
        return -1;
    }
    
    /**
     * Escapes the HTML special characters &lt;, &gt;, ", ' and &amp;.
     */
    public static String escapeHtml(String s) {
        // Null and empty input both give "", never null.
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        
        StringBuilder builder = new StringBuilder();
        StringCharacterIterator iterator = new StringCharacterIterator(s);
        char character =  iterator.current();
        
        while (character != CharacterIterator.DONE )
        {
            if (character == '<') {
                builder.append("&lt;");
            }
            else if (character == '>') {
                builder.append("&gt;");
            }
            else if (character == '\"') {
                builder.append("&quot;");
            }
            else if (character == '\'') {
                // The apostrophe gets the numeric form; unescapeHtml reads "&#039;" back through
                // parseInt("039") = 39.
                builder.append("&#039;");
            }
            else if (character == '&') {
                builder.append("&amp;");
            } 
            else {
                //the char is not a special one
                //add it to the result as is
                builder.append(character);
            }
            
            character = iterator.next();
        }
        
        return builder.toString();
    }
	
    /**
     * Unlike escapeHtml, this does not accept null: s.length() throws NullPointerException.
     */
    public static String unescapeHtml(String s) {
        StringBuffer result = new StringBuffer(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                // The entity runs to the next ';' anywhere later in the string, and an '&' with no
                // later ';' is kept as a plain character. For "a & b;", " b" becomes the name, no
                // match is found and "& b;" is written back, so the text is unchanged.
                int semicolon = s.indexOf(';', i + 1);
                if (semicolon == -1) {
                    result.append(c);
                } else {
                    String entity = s.substring(i + 1, semicolon);
                    // Setting i to the semicolon makes the loop's i++ resume just after it.
                    i = semicolon;
                    int entityChar = -1;
                    // Empty entities ("&;", "&#;") and malformed numbers are treated as no match.
                    if (entity.length() > 1 && entity.charAt(0) == '#') {
                        char secondChar = entity.charAt(1);
                        try {
                            // Example: "&#x41;" parses "41" as hex and "&#65;" parses "65" as
                            // decimal; both give 65, the letter A.
                            if (secondChar == 'x' || secondChar == 'X') {
                                entityChar = Integer.valueOf(entity.substring(2), 16);
                            } else {
                                entityChar = Integer.parseInt(entity.substring(1));
                            }
                        } catch (NumberFormatException e) {
                            entityChar = -1;
                        }
                    } else {
                        entityChar = findEntityCode(entity);
                    }

                    // Unknown named entities are copied back unchanged, for example "&nbsp;" stays
                    // "&nbsp;".
                    if (entityChar == -1) {
                        result.append('&').append(entity).append(';');
                    } else {
                        // Valid code points, including those above U+FFFF, are appended whole;
                        // other values keep only the low 16 bits.
                        if (Character.isValidCodePoint(entityChar)) {
                            result.appendCodePoint(entityChar);
                        } else {
                            result.append((char) entityChar);
                        }
                    }
                }
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }
}
