/*
 * Holds an ordered, mutable list of word tokens built from a string by WordType.tokenize, and runs
 * in-place passes over it: sorting, normalizing, stop-word removal and stemming. It can render the
 * list as a joined string or as a JSON array. Copies made by the copy constructor or by getTokens
 * get their own list but share the WordType objects. So normalize or stem on one copy changes the
 * tokens seen by the other.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.shaker.text.StringNormalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import com.daltetra.dss.shadelib.org.tartarus.snowball.SnowballStemmer;

public class TokenizedText implements Iterable<WordType>{
	List<WordType> listTokens;
	
	public int size() {
		return listTokens.size();
	}
	
	public void add(WordType t){
		listTokens.add(t);
	}
	
	public WordType get(int i){
		return listTokens.get(i);
	}
	
	/**
	 * fromIndex is inclusive and toIndex exclusive, as in List.subList; the slice is copied into a
	 * new list, but the tokens themselves are shared.
	 */
	public TokenizedText getTokens(int fromIndex, int toIndex){
		return new TokenizedText(listTokens.subList(fromIndex, toIndex));
	}
	
	public TokenizedText() {
		listTokens = new ArrayList<WordType>();
	}
	public TokenizedText(TokenizedText tt){
		listTokens = new ArrayList<WordType>(tt.listTokens); 
	}
	private TokenizedText(List<WordType> l){
		listTokens = new ArrayList<WordType>(l); 
	}
	public TokenizedText(String s) {
		listTokens = new ArrayList<WordType>();
		WordType.tokenize(s,listTokens);
	}
	public void alphaSort(){
		Collections.sort(listTokens);
	}
	public void normalize(){
		for (WordType t : listTokens){
			t.stringRep = StringNormalizer.normalize(t.stringRep).toUpperCase().toLowerCase();
		}
	}
	public JSONArray toJSONArray() {
		
		ArrayList<String> l = new ArrayList<String>(listTokens.size());
		for (WordType t : listTokens){
			l.add(t.toString());
		}
		JSONArray ja = new JSONArray(l);
		return ja;
	}
	
	@Override
	public String toString(){
		return toString(" ");
	}
	public String toString(String separator) {
		if (listTokens.size() == 0){
			return "";
		}
		StringBuilder res = new StringBuilder();
		
		for (WordType t:listTokens){
			res.append(t.toString());
			res.append(separator);
		}
		
		// Drop the trailing separator (append writes "null" for a null separator)
		return res.substring(0, res.length() - String.valueOf(separator).length());
	}
	/**
	 * Each token's string is lowercased before the lookup, so the set must hold lowercase entries
	 * to match.
	 */
	public void clearStopWords(Set<String> stopWords) {
		Iterator<?> it = listTokens.iterator();
		while (it.hasNext()) {
			if(stopWords.contains(it.next().toString().toLowerCase())){
				it.remove();
			}
		}
		
	}

	/**
	 * One stemmer instance is reused for every token; each setCurrent replaces its previous state,
	 * so tokens are stemmed strictly one after another.
	 */
	public void stem(SnowballStemmer stemmer) {
		for (WordType t:listTokens){
			stemmer.setCurrent(t.stringRep);
			stemmer.stem();
			t.stringRep = stemmer.getCurrent();
		}
	}

	@Override
	public Iterator<WordType> iterator() {
		return listTokens.iterator();
	}

}
