// Stand-in for uStack's UStackPermissionEnum (not served): a permission, named as in a role's permissionList.
package com.untzuntz.ustack.aaa;

public interface UStackPermissionEnum {

	String name();

}
