/*
 * Holds a list of ResponseData entries, available both as a public field and through getData.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import java.util.List;

public class PinningResponseStructure {

    public List<ResponseData> data;

    public List<ResponseData> getData() {
        return data;
    }
}
