/*
 * Base for a setting chosen from an ordered list of string options, with selectedIndex pointing
 * into options, while limit, overflowFlag and useLimit shrink the count of options offered.
 */
package app.bookmaker;

import java.util.List;

public abstract class Setting {

	public int selectedIndex = 0;

	protected String key = "";
	protected int defaultValue = 0;
	protected int altValue = 0;
	protected List options = null;
	public boolean useAlt = false;
	public boolean useLimit = true;
	public int limit = 0;
	public int overflowFlag = 0;

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns the resource id in defaultValue, or altValue when useAlt is set and altValue is
	 * non-zero.
	 */
	public int getMaxValue() {
		int max = defaultValue;
		if (useAlt && altValue != 0) {
			max = altValue;
		}
		return max;
	}

	public int getOptionCount() {
		if (options == null) {
			return 0;
		}

		// E.g. limit 14 reports 14 options, or 15 with overflowFlag set, the extra one being the
		// last option through getOption.
		if (useLimit && limit != 0) {

			return overflowFlag>0?(limit+1):limit;
		}
		return options.size();
	}

	public String getSelectedOption() {
		if (options == null) {
			return "";
		}

		// selectedIndex is not range-checked here.
		return (String) options.get(selectedIndex);
	}

	public String getOption(int index) {

		// With overflow on, every index from limit upward maps to the last option; e.g. limit 14
		// over labels "0" to "25" returns "25" for index 14.
		if (options!=null && useLimit && limit!=0 && overflowFlag>0 && index>=limit) {
			index = options.size()-1;
		}


		if (options != null && index < options.size()) {
			return (String) options.get(index);
		}

		return "";
	}

	public void selectOption(String option) {
		if (options == null) {
			return;
		}

		// An empty input selects "unlimited" when present; no match leaves selectedIndex
		// unchanged.
		if (option.length() == 0) {
			option = "unlimited";
		}

		for (int i = 0; i < options.size(); i++) {
			String o = (String) options.get(i);
			if (option.equalsIgnoreCase(o)) {
				this.selectedIndex = i;
				break;
			}
		}
	}

	public String getKey() {
		return key;
	}
}
