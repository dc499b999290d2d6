// Stand-in for the Baidu map SDK's search module (com.baidu.mapapi.search): a search result's status.
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR
	}

	public ERRORNO error = ERRORNO.NO_ERROR;
}
