// Stand-in for the Baidu map SDK's search module (com.baidu.mapapi.search): the geocoder. The app
// creates, registers and destroys it but starts no search with it (it geocodes over the web API),
// so it holds its listener and nothing more.
package com.baidu.mapapi.search.geocode;

public class GeoCoder {

	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener l) {
		listener = l;
	}

	public void destroy() {
		listener = null;
	}
}
