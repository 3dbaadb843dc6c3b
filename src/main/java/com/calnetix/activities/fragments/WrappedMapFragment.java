package com.calnetix.activities.fragments;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment that CreateHuntActivity puts into its R.id.map container; the activity asks it
 * for the map with getMapAsync and passes its own onResume/onPause on to it.
 */
public class WrappedMapFragment extends SupportMapFragment
{
}
