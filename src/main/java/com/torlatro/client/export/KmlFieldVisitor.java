/*
 * Writes one KML Placemark per exported instance, and only when KML exports are enabled in
 * preferences and this form is among the selected forms. afterInitialization reads the GPS,
 * identifier, place-label and selected-field preferences for the form and checks them against the
 * form's fields. initializeWriter writes the XML header, the opening Document element and the
 * style once per output file, and finalizeCurrentInstance appends a Placemark for each instance
 * that has coordinates. getFileEnd closes what initializeWriter opened. createIdentifier builds
 * the organizing label from the values of the three configured identifier fields.
 */
package com.torlatro.client.export;

import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.event.StatusFailedEvent;
import com.torlatro.client.event.StatusUpdateEvent;
import com.torlatro.client.util.KmlUtils;
import com.torlatro.commons.forms.client.FormField;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.bushe.swing.event.EventBus;
import org.vellalia.aggregate.constants.format.KmlConsts;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.common.web.constants.HtmlConsts;

public class KmlFieldVisitor extends FieldVisitorBase {
	private String kmlExportsGpsField;
	private String kmlExportsFirstField;
	private String kmlExportsSecondField;
	private String kmlExportsThirdField;
	private String kmlExportsPlaceLabelField;
	/**
	 * Field names are loaded per form from preferences in afterInitialization and stay null if
	 * that method returns early.
	 */
	private List<String> kmlExportsSelectedFields;
	
	public KmlFieldVisitor(SyncSession session) {
		super(session);
	}

	@Override
	protected String getServiceName() {
		return "KML exports";
	}

	@Override
	protected void afterInitialization() {
		// The early returns only disable the visitor and leave the saved preferences untouched.
		if (!BriefcasePreferences.getKmlExportsEnabled()) {
			super.enabled = false;
			return;
		}
		
		List<String> selectedFormIds = BriefcasePreferences.getKmlExportsSelectedForms();
		if (!selectedFormIds.contains(formId)) {
			super.enabled = false;
			return;
		}
		
		try {									
			List<FormField> fieldNames = retrieveFormFields(true);			
			
			try {
				// The GPS field is assigned before it is verified so that the message can name it.
				// Its failure is caught separately because a missing GPS field does not go to
				// failOnMissingField: the form is dropped from the saved KML selection and the
				// visitor is quietly disabled.
				kmlExportsGpsField = BriefcasePreferences.getKmlExportsGpsField(formId);
				verifyFieldIfSet(fieldNames, kmlExportsGpsField);
			} catch(RequiredFieldMissingException e) {
				EventBus.publish(new StatusUpdateEvent("Removing form \"" + formName + "\" from .kml export list since the '" + kmlExportsGpsField + "' field is not longer in the form."));
				// The list read above is edited and then written back, so later sessions no longer
				// offer this form for KML export.
				selectedFormIds.remove(formId);
				BriefcasePreferences.setKmlExportsSelectedFormIds(selectedFormIds);
				
				super.enabled = false;
				return;
			}
			
			kmlExportsFirstField = BriefcasePreferences.getKmlExportsFirstField(formId);
			kmlExportsSecondField = BriefcasePreferences.getKmlExportsSecondField(formId);
			kmlExportsThirdField = BriefcasePreferences.getKmlExportsThirdField(formId);						
			kmlExportsPlaceLabelField = BriefcasePreferences.getKmlExportsPlaceLabelField(formId);						
			kmlExportsSelectedFields = BriefcasePreferences.getKmlExportsSelectedFields(formId);

			// A missing identifier or label field throws RequiredFieldMissingException, which the
			// outer handler sends to failOnMissingField.
			verifyFieldIfSet(fieldNames, kmlExportsFirstField);
			verifyFieldIfSet(fieldNames, kmlExportsSecondField);
			verifyFieldIfSet(fieldNames, kmlExportsThirdField);						
			verifyFieldIfSet(fieldNames, kmlExportsPlaceLabelField);						
			
			// The handler saves the raw selected-field list back to this form's preferences
			// whenever verifySelectedFields chooses to call it.
			verifySelectedFields(fieldNames, kmlExportsSelectedFields, new SelectedFieldsHandler() {				
				@Override
				public void handleFields(List<String> selectedFieldsStr) throws Exception {
					BriefcasePreferences.setKmlExportsSelectedFieldsRaw(formId, selectedFieldsStr);
				}
			});

			EventBus.publish(new StatusUpdateEvent("Initialized KML exports for form " + formName + "..."));
		} catch (RequiredFieldMissingException e) {					
			failOnMissingField(e.getFieldName());			
		} catch (Exception e) {
			e.printStackTrace();
			failAndDisable("Cannot initialize exports for subsets of form " + formName + ": " + e.getMessage());						
		}				
	}
	
	@Override
	protected void finalizeCurrentInstance() {
		// An instance with no id or no tracked values produces no Placemark.
		if (currentInstanceId == null || currentInstanceValues == null || currentInstanceValues.isEmpty()) {
			return;
		}
		
		try {
			BufferedWriter writer = determineFileWriter(".kml");			
						
			String fieldName = prepareFieldName(kmlExportsPlaceLabelField);
			String rawValue = ExportUtils.stripOutValueContainers(currentInstanceValues.findValue(fieldName));
									
			// When the place-label field has no value, the Placemark is named "[no name]".
			String placeLabel =  rawValue != null ? rawValue : "[no name]"; 					
			
			String placeLabelOrEmpty = placeLabel == null ? "" : placeLabel;
			// The label is also written as a "__title" data element inside ExtendedData.
			String label = placeLabel == null ? "" : KmlUtils.generateDataElement("__title", placeLabel);
			
			StringBuilder mediaElements = new StringBuilder();						
			StringBuilder dataBuilder = new StringBuilder();
			
			// Each tracked value becomes a table row, with both header and value HTML-escaped, so
			// a value A<B is shown as A&lt;B. The whole table is then wrapped in a "__data"
			// element.
			dataBuilder.append("<table border='1' style='border-collapse: collapse;' >");			
			
			for (DataElement dataElement : currentInstanceValues) {
				String header = dataElement.getHeader();
				String value = dataElement.getValue();
				
				dataBuilder.append(String.format(KmlConsts.KML_DATA_ITEM_TEMPLATE, StringEscapeUtils.escapeHtml(header), StringEscapeUtils.escapeHtml(value)));
			}
			
			dataBuilder.append(HtmlConsts.TABLE_CLOSE);
			
			String mediaElementsStr = mediaElements.toString();										
			String data = KmlUtils.generateDataElement("__data", dataBuilder.toString());
			
			String gpsFieldName = prepareFieldName(kmlExportsGpsField);
			String point = "";
					
			String latitude = currentInstanceValues.findValue(gpsFieldName + "-Latitude");
			String longitude = currentInstanceValues.findValue(gpsFieldName + "-Longitude");			
			
			// An instance without latitude or longitude is skipped entirely: nothing is written
			// and onRowExported is not called.
			if (StringUtils.isBlank(latitude) || StringUtils.isBlank(longitude)) {
				return;
			}
				
			String altitude = currentInstanceValues.findValue(gpsFieldName + "-Altitude");
			
			if (StringUtils.isBlank(altitude)) {
				altitude = "0.0";
			}						
			
			// KML expects the order longitude,latitude,altitude. For example, latitude 10.5,
			// longitude -3.2 and a blank altitude give "-3.2,10.5,0.0".
			point = String.format("  <Point>\n    <coordinates>%s</coordinates>\n  </Point>\n", longitude + "," + latitude + "," + altitude);
			
			// The id and name are XML-escaped here. The title, media and data elements are
			// inserted as built, followed by the Point.
			String placemarkElementTemplate = "<Placemark id='%s'>\n  <name>%s</name>\n  <styleUrl>#odk_style</styleUrl>\n  " +
					"<Snippet maxLines='0'></Snippet>\n  <ExtendedData>\n  %s  %s  %s</ExtendedData>\n%s</Placemark>\n";						
			
			writer.write(String.format(placemarkElementTemplate, StringEscapeUtils.escapeXml(currentInstanceId), StringEscapeUtils.escapeXml(placeLabelOrEmpty), label, mediaElementsStr, data, point));						
						
			// The row is counted only after the Placemark has been written.
			onRowExported();			
		} catch(Exception e) {
			e.printStackTrace();
			
			EventBus.publish(new DebugLogAppendEvent(formName + ": Cannot finalize " + getServiceName() + " due to the following error."));
			EventBus.publish(new DebugLogAppendEvent(e));
			EventBus.publish(new StatusFailedEvent());
		}		
	}

	@Override
	protected List<String> getSelectedFields(String rawFormId) {				
		return kmlExportsSelectedFields;		
	}

	@Override
	protected boolean isRequiredForExport(String longFieldName) {
		// For a GPS field named loc, only "loc-Latitude" and "loc-Longitude" are required. These
		// match the two values whose absence makes finalizeCurrentInstance skip an instance.
		return longFieldName != null &&
				(longFieldName.equals(kmlExportsGpsField + "-Latitude") ||
				longFieldName.equals(kmlExportsGpsField + "-Longitude"));
	}

	@Override
	protected String createIdentifier() {
		String firstFieldName = prepareFieldName(kmlExportsFirstField);
		String secondFieldName = prepareFieldName(kmlExportsSecondField);
		String thirdFieldName = prepareFieldName(kmlExportsThirdField);
			
		return ExportUtils.buildOrganizingLabel(currentInstanceValues.findValue(firstFieldName), 
				currentInstanceValues.findValue(secondFieldName), 
				currentInstanceValues.findValue(thirdFieldName));
	}

	@Override
	protected void initializeWriter(BufferedWriter writer) throws IOException {
		/* Start of KML element */
		String formIdEscaped = StringEscapeUtils.escapeXml(formId);
		String formNameEscaped = StringEscapeUtils.escapeXml(formName);					
		// The name is quoted before escaping, so form name A&B becomes &apos;A&amp;B&apos;.
		String formDescriptionEscaped = StringEscapeUtils.escapeXml("'" + formName + "'");
							
		// Written once per file, before any Placemark.
		String kmlTag = "<?xml version='1.0' encoding='UTF-8'?>\n<kml xmlns='http://www.opengis.net/kml/2.2' xmlns:gx='http://www.google.com/kml/ext/2.2' xmlns:kml='http://www.opengis.net/kml/2.2' xmlns:atom='http://www.w3.org/2005/Atom'>\n";
		String documentTag = String.format("<Document id='%s'>\n" + 
			"  <name>%s</name>\n" + 
			"  <open>1</open>\n" + 
			"  <Snippet maxLines='0'></Snippet>\n" +
			"  <description>KML file showing results from the TorlaTro form %s</description>\n", formIdEscaped, formNameEscaped, formDescriptionEscaped);
		
		writer.write(kmlTag + 
					 documentTag);
		
		String style = KmlUtils.generateStyle(false);				
		writer.write(style);					 										
	}

	@Override
	protected String getFileEnd() {		
		// Closes the Document and kml elements opened by initializeWriter.
		return "  </Document>\n</kml>";
	}		
}
