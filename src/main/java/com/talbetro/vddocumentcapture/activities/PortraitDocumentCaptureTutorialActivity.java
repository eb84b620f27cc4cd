package com.talbetro.vddocumentcapture.activities;

/**
 * Tutorial screen fixed to portrait in the manifest.
 */
public class PortraitDocumentCaptureTutorialActivity extends DocumentCaptureTutorialActivity {
}
