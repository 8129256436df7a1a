package com.daltetra.dip.shaker.types;

import com.daltetra.dip.data.currency.CurrencyDataUtils;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CurrencyAmountMeaning extends AbstractAnumMeaning {

	public static class CurrencyAmount {
		public CurrencyDataUtils.Currency currency;
		public String amount;
		public boolean isAmbiguous;
		public String foundCurrencySign;
	}

	private static Pattern digitsWithSeparatorsPattern = Pattern.compile("^-?[0-9,\\.'\\s]*$");
	private static Pattern separatorsPattern = Pattern.compile("[,\\.'\\s]");

	/**
	 * Returns the longest matching sign or ISO code, or null if none match. Because the comparison
	 * is strict, a tie keeps the currency that comes earlier in values().
	 */
	private static CurrencyAmount findCurrencySign(String in) {
		CurrencyAmount ret = new CurrencyAmount();
		
		// Find the currency sign within the actual currency list
		String foundCurrencySign = null;
		CurrencyDataUtils.Currency foundCurrency = null;
		for (CurrencyDataUtils.Currency currency : CurrencyDataUtils.Currency.values()) {
			// Longer signs are preferred, so that prefixed signs such as "US $" win over "$"
			if( in.contains(currency.getCurrencySignUnicode()) && (foundCurrencySign == null || currency.getCurrencySignUnicode().length() > foundCurrencySign.length() )) {
				foundCurrencySign = currency.getCurrencySignUnicode();
				foundCurrency = currency;
				ret.isAmbiguous = foundCurrency.getIsAmbiguous();
			}
			// A code replaces a sign found earlier only if the code is longer than that sign.
			if( in.contains(currency.name()) && (foundCurrencySign == null || currency.name().length() > foundCurrencySign.length() )) {
				// if currency name code (ISO 4217) is present: 
				//   - pick it
				//   - declare it as ambiguous as nothing proves that users are using this code specifically
				foundCurrencySign = currency.name();
				foundCurrency = currency;
				ret.isAmbiguous = true;
			}
			
		}
		
		if( foundCurrencySign == null ) {
			return null;
		}
		
		ret.currency = foundCurrency;
		ret.foundCurrencySign = foundCurrencySign;
		return ret;
	}

	private static CurrencyAmount findCurrencyAmount(String in, CurrencyAmount foundCurrencyAmount, boolean pristineAmount) {
		// get amount parts
		String[] digitParts = StringUtils.split(in, foundCurrencyAmount.foundCurrencySign);
		
		if(digitParts.length>2) {
			// too many occurrences of the currency sign
			return null;
		}

		// get the text part surrounding the currency sign and see if that is "digits"
		String amount;
		// When both parts have text, they are joined with the currency's decimal separator, e.g.
		// "12$50" becomes "12" + separator + "50".
		if(digitParts.length<2 || (!StringUtils.isBlank(digitParts[0]) && StringUtils.isBlank(digitParts[1])) ) {
			// only 1 part, must be the amount
			amount = digitParts[0];
		} else if(!StringUtils.isBlank(digitParts[0]) && !StringUtils.isBlank(digitParts[1]) ) {
			// 2 parts + none is blank -> Combine parts
			amount = digitParts[0] + foundCurrencyAmount.currency.getDecimalSeparator() + digitParts[1];
		} else if( StringUtils.isBlank(digitParts[0]) ) {
			// 2 parts + the first one is blank
			amount = digitParts[1];
		} else {
			// 2 parts + the second one is blank
			return null;
		}
		
		// Split by each character of the decimal separator. More than one separator makes the
		// value invalid.
		String[] splittedAmount = StringUtils.split(amount, foundCurrencyAmount.currency.getDecimalSeparator());

		if(splittedAmount.length > 2) {
			// too many occurrences of the decimal separator
			return null;
		}
		if(splittedAmount.length == 2 && !StringUtils.isNumericSpace(splittedAmount[1])) {
			// decimal part not digits = not valid
			return null;
		}
		// The integer part may contain only digits, an optional leading '-', and the separators ,
		// . ' or whitespace.
		if(!digitsWithSeparatorsPattern.matcher(splittedAmount[0]).matches()) {
			return null;
		}
		
		// all is successful : populate amount now
		if( pristineAmount ) {
			// amount shall be as initially found
			
		} else {
			// Remove everything that is not part of the amount
			amount = separatorsPattern.matcher(splittedAmount[0]).replaceAll("");
			if(splittedAmount.length==2) {
				amount = amount + "." + splittedAmount[1].replaceAll("\\s", "");
			}
		}
		foundCurrencyAmount.amount = amount;
		
		return foundCurrencyAmount;
	}
	
	/**
	 * Extract currency, currency sign, amount and whether the currency sign is ambiguous
	 * 
	 * @param pristineAmount if true, the "amount" field of {@link CurrencyAmount} isn't the normalised "digits dot digits" version but the version as initially found in {@code in}
	 * @return null if no currency amount is found, the data found in the initial string else
	 */
	public static CurrencyAmount extractCurrencyAmount(String in, boolean pristineAmount) {
		if( StringUtils.isBlank(in) ) return null;
		
		// If the string neither starts with a digit or '-' nor ends with a digit, then it's not something valid. 
		// Do not try heavy stuff
		if( !(Character.isDigit(in.charAt(0)) || (in.charAt(0) == '-') || Character.isDigit(in.charAt(in.length()-1)) )) {
			return null;
		}
		
		CurrencyAmount ret = findCurrencySign(in);
		if(ret==null) {
			return null;
		}
		
		return findCurrencyAmount(in, ret, pristineAmount);
	}
	
	@Override
	public double detects(String v) {
		// Pristine mode is enough here because only null and ambiguity affect the score. An ISO
		// code or an ambiguous sign scores 0.005, an unambiguous sign 0.70.
		CurrencyAmount extracted = extractCurrencyAmount(v, true);
		if(extracted == null) {
			return 0;
		} else if( extracted.isAmbiguous ){
			return 0.005;
		} else {
			return 0.70;
		}
	}
}
