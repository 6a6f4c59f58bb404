package com.google.android.gms.maps;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int ambientEnabled = 2130968619;
        public static final int cameraBearing = 2130968696;
        public static final int cameraMaxZoomPreference = 2130968697;
        public static final int cameraMinZoomPreference = 2130968698;
        public static final int cameraTargetLat = 2130968699;
        public static final int cameraTargetLng = 2130968700;
        public static final int cameraTilt = 2130968701;
        public static final int cameraZoom = 2130968702;
        public static final int latLngBoundsNorthEastLatitude = 2130969055;
        public static final int latLngBoundsNorthEastLongitude = 2130969056;
        public static final int latLngBoundsSouthWestLatitude = 2130969057;
        public static final int latLngBoundsSouthWestLongitude = 2130969058;
        public static final int liteMode = 2130969145;
        public static final int mapType = 2130969148;
        public static final int uiCompass = 2130969538;
        public static final int uiMapToolbar = 2130969539;
        public static final int uiRotateGestures = 2130969540;
        public static final int uiScrollGestures = 2130969541;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130969542;
        public static final int uiTiltGestures = 2130969543;
        public static final int uiZoomControls = 2130969544;
        public static final int uiZoomGestures = 2130969545;
        public static final int useViewLifecycle = 2130969548;
        public static final int zOrderOnTop = 2130969573;

        private attr() {
        }
    }

    public static final class id {

        public static final int hybrid = 2131296534;
        public static final int none = 2131296666;
        public static final int normal = 2131296667;
        public static final int satellite = 2131296716;
        public static final int terrain = 2131296800;

        private id() {
        }
    }

    public static final class styleable {

        public static final int[] MapAttrs = {2130968619, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130969055, 2130969056, 2130969057, 2130969058, 2130969145, 2130969148, 2130969538, 2130969539, 2130969540, 2130969541, 2130969542, 2130969543, 2130969544, 2130969545, 2130969548, 2130969573};
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_uiTiltGestures = 19;
        public static final int MapAttrs_uiZoomControls = 20;
        public static final int MapAttrs_uiZoomGestures = 21;
        public static final int MapAttrs_useViewLifecycle = 22;
        public static final int MapAttrs_zOrderOnTop = 23;

        private styleable() {
        }
    }
}
