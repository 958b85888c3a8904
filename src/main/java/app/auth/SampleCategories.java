/*
 * Builds six localized sample categories into a CategoryRepository, each with a fixed field list,
 * icon and preset color. Names come from string resources into static fields, so loadFieldNames
 * (or loadCategoryNames for the name check alone) must run before addSample or hasSample can match
 * anything; addAllSamples does this itself. Category names double as identifiers: addSample picks
 * the builder by comparing the given name with the loaded names, and hasSample looks a category up
 * by that same name.
 */
package app.auth;

import android.content.Context;

import java.util.List;

import model.Category;
import model.CategoryField;
import model.CategoryRepository;
import res.StringRes;
import app.utils.ColorUtils;
import app.utils.ImageUtils;

public final class SampleCategories {

    /**
     * These are static and filled from resources, so they reflect the locale of the last Context
     * passed in, and they stay null until loaded.
     */
    public static String laptopCategory;
    public static String cardCategory;
    public static String bankCategory;
    public static String shoppingCategory;
    public static String loginCategory;
    public static String websiteCategory;
    /**
     * Field names are set only by loadFieldNames; hasAllSamples loads category names alone and
     * leaves these as they were.
     */
    static String primaryField;
    static String notesField;
    /**
     * The order here fixes the order in which addAllSamples appends categories, and so the ids
     * they receive from nextId.
     */
    static String[] allCategories;
    static String tagsField;
    static String bankNameField;
    static String pinField;
    static String securityCodeField;
    private static SampleCategories instance = new SampleCategories();
    static String urlField;
    static String emailField;
    // fields
    static String itemNameField;
    static String cvvField;
    static String cardNumberField;
    static String cardHolderField;
    static String cardFlagField;
    static String expiryField;
    static String billingFlagField;
    static String favoriteField;

    private SampleCategories() {}

    private void addLaptopSample(CategoryRepository repo, int[] colorValues) {

        // Each sample takes a fixed slot of the preset palette (here 3). The login sample uses
        // slot 6, so the array needs at least seven colors or an index exception follows.
        Category category = new Category(laptopCategory, repo.nextId(), ImageUtils.resourceUri("ic_bw_laptop"), colorValues[3]);
        List<CategoryField> fields = category.getFields();
        fields.add(new CategoryField(primaryField));
        fields.add(new CategoryField(notesField));
        // Favorite, billing flag and card flag are the only fields built with the extra true
        // argument.
        fields.add(new CategoryField(favoriteField, true));
        fields.add(new CategoryField(tagsField));
        // The category is appended only after its fields are filled, so the repository never holds
        // a half-built sample.
        repo.getCategories().add(category);
    }

    private void addCardSample(CategoryRepository repo, int[] colorValues) {

        // The card sample carries nine fields, the most of any sample, in this order.
        Category category = new Category(cardCategory, repo.nextId(), ImageUtils.resourceUri("ic_bw_credit_card"), colorValues[2]);
        List<CategoryField> fields = category.getFields();
        fields.add(new CategoryField(cardNumberField));
        fields.add(new CategoryField(cardHolderField));
        fields.add(new CategoryField(billingFlagField, true));
        fields.add(new CategoryField(cvvField));
        fields.add(new CategoryField(expiryField));
        fields.add(new CategoryField(cardFlagField, true));
        fields.add(new CategoryField(pinField));
        fields.add(new CategoryField(securityCodeField));
        fields.add(new CategoryField(tagsField));
        repo.getCategories().add(category);
    }

    private void addBankSample(CategoryRepository repo, int[] colorValues) {

        Category category = new Category(bankCategory, repo.nextId(), ImageUtils.resourceUri("ic_bw_bank"), colorValues[4]);
        List<CategoryField> fields = category.getFields();
        fields.add(new CategoryField(bankNameField));
        fields.add(new CategoryField(urlField));
        fields.add(new CategoryField(notesField));
        fields.add(new CategoryField(favoriteField, true));
        fields.add(new CategoryField(tagsField));
        repo.getCategories().add(category);
    }

    private void addShoppingSample(CategoryRepository repo, int[] colorValues) {

        // Shopping uses palette slot 5 and names its items through itemNameField instead of
        // primaryField.
        Category category = new Category(shoppingCategory, repo.nextId(), ImageUtils.resourceUri("ic_bw_shopping_cart"), colorValues[5]);
        List<CategoryField> fields = category.getFields();
        fields.add(new CategoryField(itemNameField));
        fields.add(new CategoryField(notesField));
        fields.add(new CategoryField(favoriteField, true));
        fields.add(new CategoryField(tagsField));
        repo.getCategories().add(category);
    }

    private void addLoginSample(CategoryRepository repo, int[] colorValues) {

        // Login is the only sample with an email field, and it takes the highest palette slot, 6.
        Category category = new Category(loginCategory, repo.nextId(), ImageUtils.resourceUri("ic_bw_at_sign"), colorValues[6]);
        List<CategoryField> fields = category.getFields();
        fields.add(new CategoryField(primaryField));
        fields.add(new CategoryField(emailField));
        fields.add(new CategoryField(favoriteField, true));
        fields.add(new CategoryField(urlField));
        fields.add(new CategoryField(tagsField));
        repo.getCategories().add(category);
    }

    private void addWebsiteSample(CategoryRepository repo, int[] colorValues) {

        // The website sample starts with the URL field, while the bank sample lists the URL
        // second, after the bank name.
        Category category = new Category(websiteCategory, repo.nextId(), ImageUtils.resourceUri("ic_bw_web_site"), colorValues[1]);
        List<CategoryField> fields = category.getFields();
        fields.add(new CategoryField(urlField));
        fields.add(new CategoryField(notesField));
        fields.add(new CategoryField(favoriteField, true));
        fields.add(new CategoryField(tagsField));
        repo.getCategories().add(category);
    }

    public static SampleCategories getInstance() {
        return instance;
    }

    private void loadCategoryNames(Context ctx) {
        laptopCategory = ctx.getString(StringRes.sample_category_laptop);
        cardCategory = ctx.getString(StringRes.sample_category_card);
        bankCategory = ctx.getString(StringRes.sample_category_bank);
        shoppingCategory = ctx.getString(StringRes.sample_category_shopping);
        loginCategory = ctx.getString(StringRes.sample_category_login);
        websiteCategory = ctx.getString(StringRes.sample_category_website);
        // used to check whether the samples exist
        allCategories = new String[]{
                laptopCategory,
                cardCategory,
                bankCategory,
                shoppingCategory,
                loginCategory,
                websiteCategory
        };
    }

    void addAllSamples(Context ctx, CategoryRepository repo) {

        // Loading field names also reloads category names, so allCategories and every field label
        // are current for ctx before any sample is built.
        loadFieldNames(ctx);
        int[] colors = ColorUtils.getPresetColors(ctx);

        // Any sample already present makes addSample throw, so this succeeds only on a repository
        // holding none of the six; samples added before a failure stay added.
        for (String categoryName : allCategories) {
            addSample(categoryName, repo, colors);
        }
    }

    public void addSample(String categoryName, CategoryRepository repo, int[] colorValues) {

        // Duplicates are refused before anything is built, e.g. a second call with the card name
        // throws instead of adding another category.
        if (hasSample(categoryName, repo)) {
            throw new IllegalStateException("Category already exists: " + categoryName);
        }
        // Matching uses equals on the loaded localized names, which must already be set because
        // laptopCategory is dereferenced here; a name from another locale falls through to the
        // IllegalArgumentException.
        if (laptopCategory.equals(categoryName)) {
            addLaptopSample(repo, colorValues);
        } else if (cardCategory.equals(categoryName)) {
            addCardSample(repo, colorValues);
        } else if (bankCategory.equals(categoryName)) {
            addBankSample(repo, colorValues);
        } else if (shoppingCategory.equals(categoryName)) {
            addShoppingSample(repo, colorValues);
        } else if (loginCategory.equals(categoryName)) {
            addLoginSample(repo, colorValues);
        } else if (websiteCategory.equals(categoryName)) {
            addWebsiteSample(repo, colorValues);
        } else {
            throw new IllegalArgumentException("Invalid sample category name: " + categoryName);
        }
    }

    boolean hasAllSamples(Context ctx, CategoryRepository repo) {

        // Only category names are needed for this check, so field names are not loaded here.
        loadCategoryNames(ctx);

        boolean hasAll = true;
        // Stops at the first missing sample, so an empty repository returns false on the first
        // name.
        for (String categoryName : allCategories) {
            if (!hasSample(categoryName, repo)) {
                hasAll = false;
                break;
            }
        }
        return hasAll;
    }

    public boolean hasSample(String categoryName, CategoryRepository repo) {

        // Presence is decided through findByName on the name alone, so any category with the same
        // name counts as the sample.
        return (Category.findByName(categoryName, repo.getCategories()) != null);
    }

    public void loadFieldNames(Context ctx) {

        // Category names are refreshed first, so both sets come from the same Context.
        loadCategoryNames(ctx);

        primaryField = ctx.getString(StringRes.sample_field_primary);
        bankNameField = ctx.getString(StringRes.sample_field_bank_name);
        cardNumberField = ctx.getString(StringRes.sample_field_card_number);
        emailField = ctx.getString(StringRes.sample_field_email);
        itemNameField = ctx.getString(StringRes.sample_field_item_name);
        expiryField = ctx.getString(StringRes.sample_field_expiry);
        cvvField = ctx.getString(StringRes.sample_field_cvv);
        notesField = ctx.getString(StringRes.sample_field_notes);
        tagsField = ctx.getString(StringRes.sample_field_tags);
        cardHolderField = ctx.getString(StringRes.sample_field_card_holder);
        favoriteField = ctx.getString(StringRes.sample_field_favorite);
        pinField = ctx.getString(StringRes.sample_field_pin);
        securityCodeField = ctx.getString(StringRes.sample_field_security_code);
        billingFlagField = ctx.getString(StringRes.sample_field_billing_flag);
        cardFlagField = ctx.getString(StringRes.sample_field_card_flag);
        urlField = ctx.getString(StringRes.sample_field_url);
    }
}
