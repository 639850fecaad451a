// Stand-in for the push service's (Parse) ParseException: the service is not to be had here.
package com.parse;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
