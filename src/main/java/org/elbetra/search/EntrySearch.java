/*
 * Searches the visible field values of every entry in the vault's categories and returns ranked
 * suggestions for a text query. The query is trimmed at the front, stripped of accents and
 * lowercased. The first pass takes entries where some word starts with the query, compared by a
 * primary-strength collator. The second pass fills the remaining slots with plain substring
 * matches, drops entries already found, and appends them after the first results, each group
 * sorted by matched text. The shared instance keeps state between calls: the last raw query and an
 * optional single-category restriction set by setLimit.
 */
package org.elbetra.search;

import app.auth.VaultManager;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.elbetra.common.DelimitedTokenIterator;
import org.elbetra.common.StringUtils;

import model.Category;
import model.CategoryEntry;
import model.CategoryField;

public final class EntrySearch
{
	/**
	 * Two results are equal when they share the category and the entry index, whatever the matched
	 * text, which lets removeAll drop an entry the first pass already found.
	 */
	public static class SearchResult
	{
        public final Category category;
        public final String suggestion;
        public final String matchedText;
        public final int index;

        SearchResult(String suggestion, String matchedText, Category category, int index) {
            this.category = category;
            this.suggestion = suggestion;
            this.matchedText = matchedText;
            this.index = index;
        }

        @Override
        public boolean equals(Object another) {
            final SearchResult other = (SearchResult) another;
            return index == other.index && category.equals(other.category);
        }

        @Override
		public int hashCode() {
			return index ^ category.hashCode();
		}
	}

    /**
     * Orders results by matched text while ignoring case and accents. Collections.sort is stable,
     * so equal texts keep their collection order.
     */
    private final class ResultComparator implements Comparator<SearchResult>
    {
        private Collator collator = EntrySearch.createCollator();

        @Override
        public int compare(SearchResult lhs, SearchResult rhs) {
            return collator.compare(lhs.matchedText, rhs.matchedText);
        }
    }

    private static final EntrySearch INSTANCE = new EntrySearch();
    private static final Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

	/**
	 * Null means all categories are searched, and a non-null id restricts every later search to
	 * that one category.
	 */
	private Integer categoryId;

    /**
     * Holds the raw query of the latest search call, stored before any early return.
     */
    public String query;
	
	private EntrySearch() {}

    private static Collator createCollator()
    {
        Collator collator = Collator.getInstance();
        // With PRIMARY strength, "a", "A" and "á" compare equal. Canonical decomposition makes
        // precomposed and decomposed forms compare alike.
        collator.setStrength(Collator.PRIMARY);
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        return collator;
    }

	public static EntrySearch getInstance()
	{
		return INSTANCE;
	}

    /**
     * Returns the input list unchanged when no reordering is needed. Otherwise it works on a copy,
     * so the vault's own list is not modified. For example, ids [3, 5, 7] with prioritized 7
     * become [7, 3, 5]. An id that is not present also leaves the order as it was.
     */
    private List<Category> prioritize(List<Category> categories, int prioritized)
    {
        if (categoryId != null) {
            // Here we limit the search to only a single category
            return Collections.singletonList(Category.findById(categoryId, categories));
        }

        if (prioritized < 0 || categories.size() <= 1) {
            return categories;
        }

        if (categories.get(0).getId() == prioritized) {
            return categories;
        }

        List<Category> sorted = new ArrayList<>(categories);
        Category prioritizedCategory = null;
        for (Category item : sorted) {
            if (item.getId() == prioritized) {
                prioritizedCategory = item;
                break;
            }
        }
        if (prioritizedCategory != null) {
            sorted.remove(prioritizedCategory);
            sorted.add(0, prioritizedCategory);
        }

        return sorted;
    }

    /**
     * Adds at most one result per entry, namely the first visible, non-blank field that matches,
     * tagged with the entry's index. The max check counts results from earlier categories too, so
     * the limit applies across the whole search.
     */
    private void collectMatches(String query, Collator collator, Category category, List<SearchResult> matches, int max, boolean matchStart)
    {
        List<CategoryField> fields = category.getFields();
        List<CategoryEntry> entries = category.getEntries();

        for (int i = 0; i < entries.size(); i += 1) {
            CategoryEntry entry = entries.get(i);
            Map<CategoryField, String> fieldValues = entry.getValues();
            for (CategoryField field : fields) {
                if (matches.size() >= max) return;

		        if (field.isHidden()) continue;

                String fieldValue = fieldValues.get(field);
    			if (StringUtils.isBlank(fieldValue)) continue;

    			// The query is already lowercased and stripped of accents, so the substring branch
    			// normalizes the field value the same way before comparing.
    			if (matchStart ?
                    matchesWordPrefix(query, fieldValue, collator) :
                    stripAccents(fieldValue).toLowerCase().contains(query)) {
                    String suggestion = entry.toString();
				    matches.add(new SearchResult(suggestion, fieldValue, category, i));
                    break;
    		    }
            }
        }
    }


    /**
     * Walks query-length slices taken at each word start and compares each one to the query with
     * the collator. For example, the query "jo" against "Mary-Jones" gives the slices "Ma" and
     * "Jo", and "Jo" matches.
     */
    private boolean matchesWordPrefix(String query, String fieldValue, Collator collator)
    {
        int queryLen = query.length();
        if (fieldValue.length() < queryLen) return false;

        Iterator<String> iterator = new DelimitedTokenIterator(fieldValue, " .,-@:\t\n\r\f", queryLen);
        while (iterator.hasNext()) {
            String word = iterator.next();
            int wordLen = word.length();
            if (wordLen < queryLen) continue;
            String prefix = wordLen == queryLen ? word : word.substring(0, queryLen);
            if (collator.equals(query, prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decomposes with NFD and deletes the combining marks, so "Émile" becomes "Emile".
     */
    private static String stripAccents(String s) 
    {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        return DIACRITICS.matcher(s).replaceAll("");
    }

	public List<SearchResult> search(String query, int limit, int prioritized)
	{
	    this.query = query;

		VaultManager vaultManager = VaultManager.getInstance();
		// Without a vault password, or with a blank query, no search runs and the list is empty.
		if (!vaultManager.hasPassword() || StringUtils.isBlank(query)) {
			return Collections.emptyList();
		}

		// For example, "  Émile" becomes "emile". Trailing spaces are kept, so they become part of
		// the match.
		query = stripAccents(StringUtils.trimLeading(query)).toLowerCase();
		Collator collator = createCollator();
		List<SearchResult> matches = new ArrayList<>();

		List<Category> categories = prioritize(vaultManager.getVault().getCategories(), prioritized);
		for (Category category : categories) {
			collectMatches(query, collator, category, matches, limit, true);
			if (matches.size() >= limit) break;
		}

		Comparator<SearchResult> comparator = new ResultComparator();
		Collections.sort(matches, comparator);

		// When word-prefix matches alone fill the limit, substring matches are never collected.
		if (matches.size() >= limit) return matches;

		List<SearchResult> otherMatches = new ArrayList<>();
		// For example, a limit of 100 with 40 word-prefix matches leaves 60 remaining slots.
		int remaining = limit - matches.size();
		for (Category category : categories) {
			// Collecting up to the full limit, not just the remaining count, leaves room for hits
			// that duplicate first-pass results and are removed next.
			collectMatches(query, collator, category, otherMatches, limit, false);
			if (otherMatches.size() >= limit) break;
		}
		otherMatches.removeAll(matches);
		if (otherMatches.size() > remaining) otherMatches = otherMatches.subList(0, remaining);
		// This group is sorted on its own, so all word-prefix matches stay ahead of substring
		// matches.
		Collections.sort(otherMatches, comparator);
		matches.addAll(otherMatches);
		return matches;
	}

    /**
     * Restricts all later searches on the shared instance to the category with this id, until it
     * is called again with null.
     */
    public void setLimit(Integer categoryId) {
        this.categoryId = categoryId;
    }
}
