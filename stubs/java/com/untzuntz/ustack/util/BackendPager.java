// Stand-in for uStack's BackendPager (not served): page number (from 0) and page size for UntzDBObject.search.
package com.untzuntz.ustack.util;

public class BackendPager {

	private int page;
	private int resultsPerPage = 20;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getResultsPerPage() {
		return resultsPerPage;
	}

	public void setResultsPerPage(int resultsPerPage) {
		this.resultsPerPage = resultsPerPage;
	}

}
