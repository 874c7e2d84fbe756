package com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The profile part of the migration reply. Nothing in it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileInfo {
}
