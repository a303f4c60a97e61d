/*
 * Edits one IBAN/BIC pair. setData copies the first entry of a bank-details value into two text
 * fields. getData rebuilds at most one entry from their trimmed text, so a round trip keeps a
 * single entry. The two GnEditText wrappers hold plain EditTexts, and only those EditTexts join
 * the layout and are enabled or disabled.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.Map;

/**
 * Bank details: an IBAN field above a BIC field. Its value is BANKDETAILS with one entry holding
 * "iban" and "bic". The fields are checked by TextValidator or RequiredValidator (iban4j).
 */
public class GnBankDetails extends LinearLayout implements GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges {

	private static String TAG = GnBankDetails.class.getName();
	private Context context;
	/**
	 * getData reads these wrappers' getText; their EditTexts are the visible fields.
	 */
	private GnEditText gnEditTextIBAN;
	private GnEditText gnEditTextBIC;

	public GnBankDetails(Context context) {
		super(context);
		this.context = context;
		createView();
	}

	public GnBankDetails(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		createView();
	}

	private void createView() {
		setOrientation(LinearLayout.VERTICAL);
		// Only the inner fields join the layout, so the wrappers are not set up as widgets of
		// their own.
		gnEditTextIBAN = new GnEditText(context, 0);
		// Each wrapper gets its own new EditText before getEditText is read. The hints are the
		// only labels the fields show.
		gnEditTextIBAN.setEditText(new EditText(context));
		gnEditTextIBAN.getEditText().setHint("IBAN");
		gnEditTextBIC = new GnEditText(context, 0);
		gnEditTextBIC.setEditText(new EditText(context));
		gnEditTextBIC.getEditText().setHint("BIC");
		addView(gnEditTextIBAN.getEditText(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(gnEditTextBIC.getEditText(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public GnEditText getGnEditTextIBAN() {
		return gnEditTextIBAN;
	}

	public GnEditText getGnEditTextBIC() {
		return gnEditTextBIC;
	}

	@Override
	public boolean setData(GnValue data) {
		// A value of another type counts as missing: the log reports a NULL type and both fields
		// keep their text.
		if (data == null || !(data.getValue() instanceof DtBankDetails)) {
			Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
			return false;
		}
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + data.getDatatype() + "): " + data.valueToString());
		String iban = "";
		String bic = "";
		// An empty list clears both fields. Otherwise only the first entry is shown, and an entry
		// without "bic" fills IBAN and empties BIC.
		if (!((DtBankDetails) data.getValue()).getBankDetails().isEmpty()) {
			BankDetails bankDetails = ((DtBankDetails) data.getValue()).getBankDetails().get(0);
			// Missing keys become empty strings rather than the text "null".
			iban = bankDetails.get("iban") != null ? bankDetails.get("iban").toString() : "";
			bic = bankDetails.get("bic") != null ? bankDetails.get("bic").toString() : "";
		}
		gnEditTextIBAN.getEditText().setText(iban);
		gnEditTextBIC.getEditText().setText(bic);
		return true;
	}

	@Override
	public boolean addData(GnValue gnValue) {
		return false;
	}

	@Override
	public GnValue getData() {
		GnValue value = new GnValue();
		// The type is BANKDETAILS even when the entry list stays empty.
		value.setDatatype(DataType.BANKDETAILS);
		DtBankDetails dtBankDetails = new DtBankDetails();
		// Empty fields give no entry.
		if (gnEditTextIBAN.getText().trim().length() > 0 || gnEditTextBIC.getText().trim().length() > 0) {
			// Worked: an IBAN of "  AB12 " with an empty BIC gives one entry with iban "AB12" and
			// bic "". Both fields blank give an empty list.
			BankDetails bankDetails = new BankDetails();
			bankDetails.put("iban", gnEditTextIBAN.getText().trim());
			bankDetails.put("bic", gnEditTextBIC.getText().trim());
			dtBankDetails.getBankDetails().add(bankDetails);
		}
		value.setValue(dtBankDetails);
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.valueToString());
		return value;
	}

	@Override
	public boolean invokeObrolioMethod(String widgetId, View parentView, String name, String value, XmlLayoutInflater xml) {
		return false;
	}

	@Override
	public void enableWidget() {
		// Both fields change together; the wrappers and the layout itself are not passed to
		// ViewUtils.
		ViewUtils.Companion.enableWidget(gnEditTextIBAN.getEditText());
		ViewUtils.Companion.enableWidget(gnEditTextBIC.getEditText());
	}

	@Override
	public void disableWidget() {
		ViewUtils.Companion.disableWidget(gnEditTextIBAN.getEditText());
		ViewUtils.Companion.disableWidget(gnEditTextBIC.getEditText());
	}

	@Override
	public void setupWidget() {
	}

	@Override
	public void backLoad() {
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public void setGlobalEventHandlerReference(ActionResolver gleHandler) {
	}

	@Override
	public void onSetTagComplete(Object parentView) {
	}

	@Override
	public void onAllMethodsInvoked(View parentView) {
	}

	@Override
	public void removeWidget() {
	}
}
