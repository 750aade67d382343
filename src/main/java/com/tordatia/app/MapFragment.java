package com.tordatia.app;

import android.support.v4.app.Fragment;

import com.tordatia.lib.manager.StationManager;

/**
 * Base for fragments hosted by MapActivity. getManager works only once the service is connected.
 */
abstract class MapFragment  extends Fragment {

	/**
	 * Get station manager from service
	 * @return StationManager
	 */
	protected StationManager getManager()
	{
		return ((MapActivity)this.getActivity()).getService().getManager();
	}

}
