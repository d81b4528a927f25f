/*
 * Reformats a numeric text field with dots as thousands separators while the user types, so
 * 1234567 becomes 1.234.567. Only afterTextChanged does any work, and the formatting flag stops
 * its own replace call from formatting the text again.
 */
package app.bookmaker;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class ThousandsTextWatcher implements TextWatcher
{
    private boolean formatting = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // editable.replace below fires afterTextChanged again; the flag makes that nested call
        // return at once.
        if (formatting)
            return;

        formatting = true;

        try
        {
            // Text is cut to 11 characters before the dots are stripped for parsing.
            if (editable.length() > 11)
            {
                editable.delete(11, editable.length());
            }

            String val = editable.toString();

            val = val.replace(".", "");

            // Empty text or more digits than an int holds throws NumberFormatException, and the
            // text then stays as typed.
            int intVal = Integer.parseInt(val);

            // The German locale supplies "." as the grouping separator, and the pattern groups by
            // three digits.
            NumberFormat formatter = NumberFormat.getInstance(Locale.GERMAN);
            ((DecimalFormat) formatter).applyPattern("###,###.###");
            String formattedString = formatter.format(intVal);

            //setting text after format to EditText
            editable.replace(0, editable.length(), formattedString);
        }
        catch (NumberFormatException nfe)
        {
        }

        formatting = false;
    }
}
