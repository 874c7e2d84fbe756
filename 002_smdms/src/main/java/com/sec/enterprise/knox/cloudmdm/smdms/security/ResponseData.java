/*
 * Package-private holder of two string lists, CA and URL, carried inside PinningResponseStructure.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import java.util.List;

class ResponseData {
    List<String> CA;
    List<String> URL;
}
