/*
 * Declares an action run with or without a map of named arguments.
 */
package com.nd.smartcan.datalayer.interfaces;

import java.util.Map;

public interface IActionInterface {
	Object doAction();
	Object doAction(Map<String, Object> map);
}
