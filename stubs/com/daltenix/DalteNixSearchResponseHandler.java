// Stand-in for the DalteNix (CraftAR) AR SDK: receives the answers of visual searches.
package com.daltenix;

import java.util.ArrayList;

public interface DalteNixSearchResponseHandler {

	void searchResults(ArrayList<DalteNixResult> results, long searchTimeMillis, int requestCode);

	void searchFailed(DalteNixError error, int requestCode);
}
