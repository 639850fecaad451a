// Stand-in for the push service's (Parse) SaveCallback: the service is not to be had here.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
