package com.talbetro.vddocumentcapture.activities;

/**
 * Tutorial screen fixed to landscape in the manifest.
 */
public class LandscapeDocumentCaptureTutorialActivity extends DocumentCaptureTutorialActivity {
}
