package com.talbetro.vddocumentcapture.activities;

import app.document.classification.DocumentClassificationBaseActivity;

/**
 * Classification screen fixed to landscape in the manifest.
 */
public class LandscapeDocumentClassificationActivity extends DocumentClassificationBaseActivity {
}
