package de.sylalix.sylalix.helper;

public class StringUtils
{

    /**
     * Uppercase the first letter of the given string
     * @param text Input text
     * @return Text with uppercase first letter
     */
    public static String ucfirst (String text)
    {
        // Null and empty input are returned unchanged. Uppercasing uses the default locale, so "i"
        // becomes "İ" under Turkish, and one character can become several, e.g. "ß" becomes "SS".
        if (text == null) return null;
        else if (text.length() > 0)
        {
            char first = text.charAt(0);
            return String.valueOf(first).toUpperCase() + text.substring(1, text.length());
        }
        return text;
    }

}
