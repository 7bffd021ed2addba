/* Stand-in for the Baidu route-search SDK (not served here): plans the straight segment between the two nodes. */
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO { NO_ERROR, RESULT_NOT_FOUND }

    public ERRORNO error;
}
