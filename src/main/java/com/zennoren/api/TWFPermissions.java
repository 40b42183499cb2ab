/*
 * Declares ArtistManagement as a constant of a UStackPermissionEnum.
 */
package com.zennoren.api;

import com.untzuntz.ustack.aaa.UStackPermissionEnum;

public enum TWFPermissions implements UStackPermissionEnum {

	ArtistManagement

}
