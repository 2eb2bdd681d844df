/*
 * Turns a wizard XML resource into an ordered list of pages: each recognised page tag goes through
 * the factory, and the wizard tag's chain_to class becomes one end page appended after all others.
 */
package com.dormeren.common.android.ui.toolkit.wizard;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wizard set up loader in charge of extracting wizard pages, in document
 * order, from the XML wizard definition file.
 */
public class WizardSetupLoader {
	private static final String XML_TAG_WIZARD = "wizard";
	private static final String XML_ATTR_CHAINTO = "chain_to";

	private final ArrayList<WizardPage> mPages = new ArrayList<WizardPage>();

	public WizardSetupLoader(Context context, int wizardSetupFile,
			WizardGroupActivity.PageFactory factory) {
		final XmlResourceParser parser = context.getResources().getXml(
				wizardSetupFile);
		WizardPage page = null;

		try {
			while (XmlPullParser.END_DOCUMENT != parser.getEventType()) {
				if (XmlPullParser.START_TAG == parser.getEventType()) {
					if (XML_TAG_WIZARD.equals(parser.getName())) {
						String executable = parser.getAttributeValue(null,
								XML_ATTR_CHAINTO);
						if (null != executable) {
							// If several wizard tags carry chain_to, only the last one's end page
							// is kept.
							page = new WizardPage(executable);
						}
					} else {
						final WizardPage.PageType pType = WizardPage.PageType
								.fromString(parser.getName());
						// Tags other than HTMLScreen and CustomScreen map to INVALID_SCREEN and
						// are skipped.
						if (WizardPage.PageType.INVALID_SCREEN != pType) {
							mPages.add(factory.buildPage(pType, parser));
						}
					}
				}

				parser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse or I/O error stops loading: pages read so far stay, but the end page is
			// never appended, so the wizard will not chain.
			return;
		} catch (IOException e) {
			return;
		} finally {
			parser.close();
		}
		if (null != page) {
			mPages.add(page);
		}
	}

	final ArrayList<WizardPage> getPages() {
		return mPages;
	}
}
