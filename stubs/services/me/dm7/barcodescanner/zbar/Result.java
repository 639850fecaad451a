// Stand-in for the camera barcode scanner's (ZBar) scan result: the text read from a barcode.
package me.dm7.barcodescanner.zbar;

public class Result {

    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
