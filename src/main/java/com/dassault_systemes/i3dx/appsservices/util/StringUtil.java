package com.dassault_systemes.i3dx.appsservices.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * The separator is taken literally, and limit -1 keeps trailing empty fields: "a,,b," with ","
     * gives [a, "", b, ""]; the list has a fixed size.
     */
    public static List<String> stringParser(String value, String separator) {
        return Arrays.asList(value.split(Pattern.quote(separator), -1));
    }
}
