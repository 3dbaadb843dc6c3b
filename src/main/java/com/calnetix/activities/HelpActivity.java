/*
 * Shows a help screen with a main menu and three overlay panels for golden rules, FAQ and contact.
 * Opening a panel hides the menu and shows the back button, and back hides every panel and
 * restores the menu. The two video entries open an external viewer, and the video depends on the
 * shared locale setting. The golden-rules and FAQ panels are pagers whose adapters read numbered
 * translation keys when built; after every scroll, updateViewsGoldenRules and updateViewsFAQ show
 * or hide their arrow buttons. setupViews wires all of this up and runs again on every
 * configuration change.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.utility.Constants;
import com.calnetix.R;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HelpActivity extends BaseActivity {

    ResponsiveButton btnBack;
    ImageView ivWhatIsCalnetix;
    ImageView ivHowCalnetixWorks;
    ImageView ivGoldenRules;
    ImageView ivFAQ;
    ImageView ivExit;
    ImageView ivCallJasper;
    ImageView ivCallRolf;
    ImageView ivEmail;
    Button btnContact;
    private ImageButton btnNavigateLeftFAQ;
    private ImageButton btnNavigateRightFAQ;
    private ImageButton btnNavigateLeftGoldenRules;
    private ImageButton btnNavigateRightGoldenRules;
    /**
     * Both typefaces are loaded once in onCreate. They are shared by the contact texts and by
     * every page the two adapters inflate.
     */
    private Typeface tfNormal;
    private Typeface tfBold;
    private RelativeLayout rlContentContact;
    private RelativeLayout rlContentGoldenRules;
    /**
     * The golden-rules adapter and pager pair is rebuilt on every setupViews call.
     * updateViewsGoldenRules reads both fields, so it needs them set first.
     */
    private GoldenRulesPagerAdapter pagerAdapterGoldenRules;
    private ViewPager vpContentGoldenRules;
    private RelativeLayout rlContentFAQ;
    private FAQPagerAdapter pagerAdapterFAQ;
    private ViewPager vpContentFAQ;
    /**
     * This is the menu container that each panel hides. The back button makes it visible again.
     */
    private RelativeLayout rlMainHelpContent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        // The typefaces must exist before setupViews runs, because it applies them to the contact
        // title and texts straight away.
        tfNormal = Typeface.createFromAsset(getAssets(), "fonts/Lunchbox.otf");
        tfBold = Typeface.createFromAsset(getAssets(), "fonts/Lunchbox_Bold.otf");
        setupViews();

    }

    /**
     * setContentView is not called again, so setupViews binds the same views, builds fresh
     * adapters and moves both pagers back to page 0. It leaves whichever panel was visible as it
     * was.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupViews() {
        ivExit = (ImageView) findViewById(R.id.ivHelpExit);
        btnBack = (ResponsiveButton) findViewById(R.id.btnGoBack);
        rlMainHelpContent = (RelativeLayout) findViewById(R.id.rlMainHelpContent);
        ivWhatIsCalnetix =
                (ImageView) findViewById(R.id.btnWhatIsCalnetix);
        ivHowCalnetixWorks =
                (ImageView) findViewById(R.id.btnHowCalnetixWorks);
        ivGoldenRules = (ImageView) findViewById(R.id.btnGoldenRules);
        ivFAQ = (ImageView) findViewById(R.id.btnFAQ);
        btnContact = (Button) findViewById(R.id.btnContact);
        ivCallJasper = (ImageView) findViewById(R.id.btnJasper);
        ivCallRolf = (ImageView) findViewById(R.id.btnRolf);
        ivEmail = (ImageView) findViewById(R.id.btnEmail);

        ivExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The label comes from the BackButtonTitle translation, so it follows the current language
        // each time setupViews runs.
        btnBack.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
        btnBack.setText(TranslationManager.getInstance().getTranslation("BackButtonTitle"));
        // This listener uses panel fields that are assigned further down in setupViews. That works
        // because a click can only happen after setupViews has returned.
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rlContentGoldenRules.setVisibility(View.INVISIBLE);
                rlContentFAQ.setVisibility(View.INVISIBLE);
                rlContentContact.setVisibility(View.INVISIBLE);
                btnBack.setVisibility(View.INVISIBLE);
                rlMainHelpContent.setVisibility(View.VISIBLE);
            }
        });
        ivWhatIsCalnetix.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A locale of "nl", in any letter case, picks the first video; every other locale
                // gets the second.
                if (Constants.locale.equalsIgnoreCase("nl")) {
                    playVideo("https://vimeo.com/92034150");
                } else {
                    playVideo("https://vimeo.com/92034149");
                }
            }
        });


        ivHowCalnetixWorks.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.locale.equalsIgnoreCase("nl")) {
                    playVideo("https://player.vimeo.com/video/103792788");
                } else {
                    playVideo("https://vimeo.com/91920810");
                }
            }
        });

        // The back button is only visible while a panel is open, so it is shown here together with
        // the golden-rules panel.
        ivGoldenRules.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMainHelpContent.setVisibility(View.INVISIBLE);
                rlContentGoldenRules.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.VISIBLE);
            }
        });
        ivFAQ.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rlMainHelpContent.setVisibility(View.INVISIBLE);
                rlContentFAQ.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.VISIBLE);
            }
        });
        rlContentGoldenRules = (RelativeLayout) findViewById(R.id.rlContentGoldenRules);
        vpContentGoldenRules = (ViewPager) findViewById(R.id.vpContentGoldenRules);
        btnNavigateLeftGoldenRules = (ImageButton) findViewById(R.id.btNavigateLeftGoldenRules);
        // The left arrow moves back one page. It is hidden on page 0 by updateViewsGoldenRules, so
        // it is normally not clickable there.
        btnNavigateLeftGoldenRules.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                vpContentGoldenRules.setCurrentItem(vpContentGoldenRules.getCurrentItem() - 1);
            }
        });
        btnNavigateRightGoldenRules = (ImageButton) findViewById(R.id.btNavigateRightGoldenRules);
        btnNavigateRightGoldenRules.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                vpContentGoldenRules.setCurrentItem(vpContentGoldenRules.getCurrentItem() + 1);
            }
        });
        pagerAdapterGoldenRules = new GoldenRulesPagerAdapter();
        vpContentGoldenRules.setAdapter(pagerAdapterGoldenRules);
        // Up to ten pages on each side of the current one stay attached. With 21 pages or fewer,
        // no page is destroyed while the user scrolls.
        vpContentGoldenRules.setOffscreenPageLimit(10);
        vpContentGoldenRules.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
            }

            // This fires repeatedly while a page moves and again when it settles, so the arrow
            // visibility keeps up with the current item.
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                updateViewsGoldenRules();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // setCurrentItem(0) is only called when at least one rule was found, so it is skipped when
        // the pager is empty.
        if (pagerAdapterGoldenRules.getCount() > 0) {
            vpContentGoldenRules.setCurrentItem(0);
        }

        // The FAQ panel repeats the golden-rules setup: the arrows step one page at a time and
        // scrolling refreshes arrow visibility through updateViewsFAQ.
        rlContentFAQ = (RelativeLayout) findViewById(R.id.rlContentFAQ);
        vpContentFAQ = (ViewPager) findViewById(R.id.vpContentFAQ);
        btnNavigateLeftFAQ = (ImageButton) findViewById(R.id.btNavigateLeftFAQ);
        btnNavigateLeftFAQ.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                vpContentFAQ.setCurrentItem(vpContentFAQ.getCurrentItem() - 1);
            }
        });
        btnNavigateRightFAQ = (ImageButton) findViewById(R.id.btNavigateRightFAQ);
        btnNavigateRightFAQ.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                vpContentFAQ.setCurrentItem(vpContentFAQ.getCurrentItem() + 1);
            }
        });

        pagerAdapterFAQ = new FAQPagerAdapter();
        vpContentFAQ.setAdapter(pagerAdapterFAQ);
        vpContentFAQ.setOffscreenPageLimit(10);
        vpContentFAQ.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                updateViewsFAQ();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        if (pagerAdapterFAQ.getCount() > 0) {
            vpContentFAQ.setCurrentItem(0);
        }

        // This runs once both adapters and all four arrow buttons exist, so the arrows are correct
        // before any scroll happens.
        updateViewsGoldenRules();
        updateViewsFAQ();


        rlContentContact = (RelativeLayout) findViewById(R.id.rlContentContact);
        btnContact.setTypeface(tfNormal);
        btnContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMainHelpContent.setVisibility(View.INVISIBLE);
                rlContentContact.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.VISIBLE);
            }
        });
        ivCallJasper.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String phoneString = TranslationManager.getInstance().getTranslation("AlicesPhoneNumber");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(phoneString));
                try{
                    startActivity(intent);
                }catch(Exception e){
                    // If no activity can take the dial intent, the user gets a dialog with the
                    // plain number to dial by hand.
                    AlertDialog ad = getCantCallDialog(phoneString.replace("tel://",""));
                    ad.show();
                }
            }
        });

        ivCallRolf.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String phoneString = TranslationManager.getInstance().getTranslation("BobsPhoneNumber");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(phoneString));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    AlertDialog ad = getCantCallDialog(phoneString.replace("tel://", ""));
                    ad.show();
                }
            }
        });

        // These buttons stay visible only when the locale is exactly "nl". This check uses
        // case-sensitive equals, unlike the video check.
        if (!Constants.locale.equals("nl")) {
            ivCallJasper.setVisibility(View.INVISIBLE);
            ivCallRolf.setVisibility(View.INVISIBLE);
        }

        ivEmail.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The body stays empty if the SupportMessage translation is empty, or if an
                // exception occurs before the formatted string is assigned.
                String emailBody = "";
                // Every '@' becomes 's', so a placeholder written as "%@" turns into "%s". Any
                // other '@' in the message is changed as well.
                String formatter = Utils.unescape(TranslationManager.getInstance().getTranslation("SupportMessage")).replace("@","s");
                if (!formatter.equals("")) {
                    try {
                        String deviceName = Build.MODEL;
                        String opSystem = Build.VERSION.RELEASE;
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String version = pInfo.versionName;
                        String username = PreferencesManager.getInstance().getUsername();
                        SimpleDateFormat simpleDate = new SimpleDateFormat("dd.MM.yyyy");
                        String date = simpleDate.format(new Date());
                        String themes = getThemesAndVersions();
                        // Six values fill the placeholders in this order: device model, OS
                        // release, app version name, username, date as dd.MM.yyyy, and the
                        // installed theme list.
                        emailBody = String.format(formatter, deviceName, opSystem, version, username, date, themes);
                        // The credits line is added after formatting, so the template needs no
                        // placeholder for it.
                        emailBody += "\nCredits: " + PreferencesManager.getInstance().getNumberOfMegaHunts();
                    } catch (Exception e) {

                    }
                }
                // Uri.fromParts builds a mailto URI addressed to the contact constant.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", CalnetixConstants.CONTACT_EMAIL, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, TranslationManager.getInstance().getTranslation("SupportMessageSubject"));
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                // A chooser is shown, so the user picks the mail app. The subject comes from
                // translations and the recipient from CalnetixConstants.CONTACT_EMAIL.
                startActivity(Intent.createChooser(emailIntent, "Email..."));
            }
        });

        TextView tvContactTitle = (TextView) findViewById(R.id.tvContactTitle);
        tvContactTitle.setTypeface(tfBold);
        tvContactTitle.setText(TranslationManager.getInstance().getTranslation("ContactTitle"));
        TextView tvContactText1 = (TextView) findViewById(R.id.tvContactText1);
        // A scrolling movement method lets a long description scroll inside its own TextView.
        tvContactText1.setMovementMethod(new ScrollingMovementMethod());
        tvContactText1.setTypeface(tfNormal);
        tvContactText1.setText(Utils.unescape(TranslationManager.getInstance().getTranslation("ContactDescription")));
        TextView tvContactText2 = (TextView) findViewById(R.id.tvContactText2);
        tvContactText2.setTypeface(tfNormal);
        tvContactText2.setText(Utils.unescape(TranslationManager.getInstance().getTranslation("ContactDescription2")));
    }

    /**
     * Collects names in the downloaded-files directory that are digits, an underscore and digits.
     * Each underscore becomes a hyphen and the names are comma-joined; for example, "12_3" and
     * "4_5" give "12-3, 4-5". The result is an empty string when nothing matches.
     */
    private String getThemesAndVersions() {
        String retVal = "";
        String regex = "\\d+_\\d+";
        File dir = FilesDownloader.getFilesDir();
        for (String fileName : dir.list()) {
            // String.matches must match the whole name, so "12_3.zip" or "a12_3" is skipped.
            if (fileName.matches(regex)) {
                retVal += (fileName.replace("_", "-") + ", ");
            }
        }
        // The loop leaves a separator after the last name, and this removes it.
        if (retVal.endsWith(", ")) {
            retVal = retVal.substring(0, retVal.length() - 2);
        }
        return retVal;
    }

    /**
     * Opens the URL with ACTION_VIEW. If the activity cannot be started, the error is logged and
     * the screen stays as it is.
     */
    private void playVideo(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("HelpActivity", "Skipping scribble action. Wrong URL.");
        }
    }


    /**
     * Golden-rules pages, one rule per page, built from translations once per adapter instance.
     */
    private class GoldenRulesPagerAdapter extends PagerAdapter {

        /**
         * This constant is added to the list size in getCount; at zero it adds no extra pages.
         */
        private static final int NUMBER_OF_DEFAULT_VIEWS = 0;
        private ArrayList<HelpObject> goldenRuleObjects;

        /**
         * Reads HelpTip1Title/Description, then HelpTip2, and so on, stopping at the first empty
         * title. With tips 1 to 4 present and HelpTip5Title empty, there are four pages.
         * Descriptions are never checked, so an empty description still makes a page.
         */
        public GoldenRulesPagerAdapter() {
            goldenRuleObjects = new ArrayList<HelpObject>();
            int tipNumber = 1;
            String tempTitle = Utils.unescape(TranslationManager.getInstance().getTranslation("HelpTip" + tipNumber + "Title"));
            String tempDescription = Utils.unescape(TranslationManager.getInstance().getTranslation("HelpTip" + tipNumber + "Description"));
            while (!tempTitle.equals("")) {
                goldenRuleObjects.add(new HelpObject(tempTitle, tempDescription));
                tipNumber++;
                tempTitle = Utils.unescape(TranslationManager.getInstance().getTranslation("HelpTip" + tipNumber + "Title"));
                tempDescription = Utils.unescape(TranslationManager.getInstance().getTranslation("HelpTip" + tipNumber + "Description"));
            }
        }

        @Override
        public int getCount() {
            return goldenRuleObjects == null ? 0 : goldenRuleObjects.size() + NUMBER_OF_DEFAULT_VIEWS;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The position maps straight to the list index, because each rule fills exactly one
            // page.
            HelpObject currentGoldenRule = goldenRuleObjects.get(position);
            LayoutInflater inflater = (LayoutInflater) HelpActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View childView = inflater.inflate(R.layout.help_flipper, null);
            // The inflated view goes into the golden-rules pager and is also returned as the page
            // key. That is why isViewFromObject can compare by identity.
            vpContentGoldenRules.addView(childView, 0);
            TextView tvHelpTitle = (TextView) childView.findViewById(R.id.tvHelpTitle);
            tvHelpTitle.setText(currentGoldenRule.getTitle());
            TextView tvHelpDescription = (TextView) childView.findViewById(R.id.tvHelpDescription);
            tvHelpDescription.setText(currentGoldenRule.getDescription());
            // The title uses the bold face at size 36 and the description the normal face at size
            // 26. The two colors are fixed RGB values.
            tvHelpTitle.setTypeface(tfBold);
            tvHelpTitle.setTextColor(Color.rgb(52, 152, 219));
            tvHelpTitle.setTextSize(36);
            tvHelpDescription.setTypeface(tfNormal);
            tvHelpDescription.setTextColor(Color.rgb(127, 140, 141));
            tvHelpDescription.setTextSize(26);
            tvHelpDescription.setMovementMethod(new ScrollingMovementMethod());
            return childView;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The object removed here is the view returned by instantiateItem, so removing it
            // detaches that page.
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(ViewGroup arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * No adapter state is saved, and restoreState ignores its input. Page contents are always
         * rebuilt from translations.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup arg0) {
        }

        /**
         * Holds one rule's unescaped title and description, which are fixed when the object is
         * built.
         */
        private class HelpObject {
            private String title;
            private String description;

            public HelpObject(String title, String description) {
                super();
                this.title = title;
                this.description = description;
            }

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }
        }

    }

    /**
     * Both arrows are hidden when there are 0 or 1 pages. Otherwise only the arrow at an edge is
     * hidden. With 5 pages: on page 0 the left arrow is hidden, on page 4 the right arrow is
     * hidden, and on page 2 both show.
     */
    private void updateViewsGoldenRules() {
        if (pagerAdapterGoldenRules.getCount() <= 1) {
            btnNavigateLeftGoldenRules.setVisibility(View.INVISIBLE);
            btnNavigateRightGoldenRules.setVisibility(View.INVISIBLE);
        } else {
            btnNavigateLeftGoldenRules.setVisibility(View.VISIBLE);
            btnNavigateRightGoldenRules.setVisibility(View.VISIBLE);
            if (vpContentGoldenRules.getCurrentItem() == 0) {
                btnNavigateLeftGoldenRules.setVisibility(View.INVISIBLE);
            } else if (vpContentGoldenRules.getCurrentItem() == pagerAdapterGoldenRules.getCount() - 1) {
                btnNavigateRightGoldenRules.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * FAQ pages hold up to three questions each, plus a heading that shows the page number and the
     * page total.
     */
    private class FAQPagerAdapter extends PagerAdapter {

        private static final int NUMBER_OF_DEFAULT_VIEWS = 0;
        private ArrayList<HelpFAQObject> FAQObjects;

        public FAQPagerAdapter() {
            FAQObjects = new ArrayList<HelpFAQObject>();
            int faqCounter = 1;
            // Counts questions: faqCounter stops at the first index whose title is empty. If
            // HelpFaq1 to HelpFaq7 exist, it ends at 8.
            String tempFaqTitle = TranslationManager.getInstance().getTranslation("HelpFaq" + faqCounter + "Title");

            while (!tempFaqTitle.equals("")) {
                faqCounter++;
                tempFaqTitle = TranslationManager.getInstance().getTranslation("HelpFaq" + faqCounter + "Title");
            }
            // Continuing that example: 7 questions give (7 + 2) / 3 = 3 pages. Six questions give
            // 2 pages, and no questions give 0 pages, so the loop below never runs.
            int numberOfPages = (faqCounter - 1);
            // three questions per page, rounded up
            numberOfPages = (numberOfPages + 2) / 3;
            // This translation is used as a format string and receives the 1-based page number and
            // the total. The second of three pages gets 2 and 3.
            String faqMainTitle = TranslationManager.getInstance().getTranslation("HelpFaqTitle");
            for (int i = 0; i < numberOfPages; i++) {
                // Page i reads questions 3i+1 to 3i+3. The last page for 7 questions reads 7, 8
                // and 9, so keys past the last question are looked up as well.
                String tempFaqTitle1 = TranslationManager.getInstance().getTranslation("HelpFaq" + ((i * 3) + 1) + "Title");
                String tempFaqDescription1 = TranslationManager.getInstance().getTranslation("HelpFaq" + ((i * 3) + 1) + "Description");
                String tempFaqTitle2 = TranslationManager.getInstance().getTranslation("HelpFaq" + ((i * 3) + 2) + "Title");
                String tempFaqDescription2 = TranslationManager.getInstance().getTranslation("HelpFaq" + ((i * 3) + 2) + "Description");
                String tempFaqTitle3 = TranslationManager.getInstance().getTranslation("HelpFaq" + ((i * 3) + 3) + "Title");
                String tempFaqDescription3 = TranslationManager.getInstance().getTranslation("HelpFaq" + ((i * 3) + 3) + "Description");
                try {
                    // If building a page throws, only that page is left out. getCount is then
                    // smaller than numberOfPages, and the page totals shown in headings stay
                    // unchanged.
                    FAQObjects.add(new HelpFAQObject(String.format(faqMainTitle, (i + 1), numberOfPages), tempFaqTitle1, tempFaqDescription1, tempFaqTitle2, tempFaqDescription2, tempFaqTitle3, tempFaqDescription3));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public int getCount() {
            return FAQObjects == null ? 0 : FAQObjects.size() + NUMBER_OF_DEFAULT_VIEWS;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Each list entry is a whole page, so the position is used directly as the index.
            HelpFAQObject currentFAQ = FAQObjects.get(position);
            LayoutInflater inflater = (LayoutInflater) HelpActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View childView = inflater.inflate(R.layout.faq_flipper, null);
            // As in the golden-rules adapter, the view is added to the FAQ pager and returned as
            // its own key.
            vpContentFAQ.addView(childView, 0);
            TextView tvBigTitle = (TextView) childView.findViewById(R.id.tvBigTitle);
            tvBigTitle.setText(currentFAQ.bigTitle);
            TextView tvSmallTitle1 = (TextView) childView.findViewById(R.id.tvSmallTitle1);
            tvSmallTitle1.setText(currentFAQ.smallTitle1);
            TextView tvDescription1 = (TextView) childView.findViewById(R.id.tvDescription1);
            tvDescription1.setText(currentFAQ.description1);
            TextView tvSmallTitle2 = (TextView) childView.findViewById(R.id.tvSmallTitle2);
            tvSmallTitle2.setText(currentFAQ.smallTitle2);
            TextView tvDescription2 = (TextView) childView.findViewById(R.id.tvDescription2);
            tvDescription2.setText(currentFAQ.description2);
            TextView tvSmallTitle3 = (TextView) childView.findViewById(R.id.tvSmallTitle3);
            tvSmallTitle3.setText(currentFAQ.smallTitle3);
            TextView tvDescription3 = (TextView) childView.findViewById(R.id.tvDescription3);
            tvDescription3.setText(currentFAQ.description3);

            // The heading uses the bold face at size 30. The question titles and answers use the
            // normal face at size 26, with one color for titles and another for answers.
            tvBigTitle.setTypeface(tfBold);
            tvBigTitle.setTextSize(30);
            tvBigTitle.setTextColor(Color.rgb(52, 152, 219));
            tvSmallTitle1.setTypeface(tfNormal);
            tvSmallTitle1.setTextSize(26);
            tvSmallTitle1.setTextColor(Color.rgb(52, 152, 219));
            tvDescription1.setTypeface(tfNormal);
            tvDescription1.setTextSize(26);
            tvDescription1.setTextColor(Color.rgb(127, 140, 141));
            tvSmallTitle2.setTypeface(tfNormal);
            tvSmallTitle2.setTextSize(26);
            tvSmallTitle2.setTextColor(Color.rgb(52, 152, 219));
            tvDescription2.setTypeface(tfNormal);
            tvDescription2.setTextSize(26);
            tvDescription2.setTextColor(Color.rgb(127, 140, 141));
            tvSmallTitle3.setTypeface(tfNormal);
            tvSmallTitle3.setTextSize(26);
            tvSmallTitle3.setTextColor(Color.rgb(52, 152, 219));
            tvDescription3.setTypeface(tfNormal);
            tvDescription3.setTextSize(26);
            tvDescription3.setTextColor(Color.rgb(127, 140, 141));
            return childView;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(ViewGroup arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup arg0) {
        }

        /**
         * Holds one page's heading and three question and answer pairs. instantiateItem reads the
         * public fields directly.
         */
        private class HelpFAQObject {
            public String bigTitle;
            public String smallTitle1;
            public String description1;
            public String smallTitle2;
            public String description2;
            public String smallTitle3;
            public String description3;


            public HelpFAQObject(String bigTitle,
                                 String smallTitle1, String description1,
                                 String smallTitle2, String description2,
                                 String smallTitle3, String description3) {
                super();
                this.bigTitle = bigTitle;
                this.smallTitle1 = smallTitle1;
                this.description1 = description1;
                this.smallTitle2 = smallTitle2;
                this.description2 = description2;
                this.smallTitle3 = smallTitle3;
                this.description3 = description3;
            }

        }

    }

    /**
     * Follows the same rules as updateViewsGoldenRules. With 3 FAQ pages, page 2 hides the right
     * arrow; with a single page, both arrows are hidden.
     */
    private void updateViewsFAQ() {
        if (pagerAdapterFAQ.getCount() <= 1) {
            btnNavigateLeftFAQ.setVisibility(View.INVISIBLE);
            btnNavigateRightFAQ.setVisibility(View.INVISIBLE);
        } else {
            btnNavigateLeftFAQ.setVisibility(View.VISIBLE);
            btnNavigateRightFAQ.setVisibility(View.VISIBLE);
            if (vpContentFAQ.getCurrentItem() == 0) {
                btnNavigateLeftFAQ.setVisibility(View.INVISIBLE);
            } else if (vpContentFAQ.getCurrentItem() == pagerAdapterFAQ.getCount() - 1) {
                btnNavigateRightFAQ.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds the dialog but does not show it; the caller calls show().
     */
    private AlertDialog getCantCallDialog(String phoneNumber){
        Builder builder = new Builder(this);
        // The cant_call_dialog_text string resource is used as a format string with the number as
        // its one argument.
        builder.setMessage(String.format(getResources().getString(R.string.cant_call_dialog_text),phoneNumber));
        builder.setTitle(getResources().getString(R.string.activity_title));
        // OK only dismisses the dialog and leaves the user on the contact panel.
        builder.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        return alert;
    }
}
