/*
 * Static helpers for the UI layer. They classify a card number by its leading digits, and that
 * result drives whether the card is supported, which icon it gets and what a Snackbar says. They
 * also launch the Uber app by deep link, or send the user to its store page after a Google Play
 * services check. Smaller helpers join strings, hide or show the soft keyboard, apply a font
 * attribute and collect subway station ids. Every card method goes through getCardType, whose
 * string is an enum constant name, so card.valueOf always turns it back. The only state is
 * constants, a logger and one reflected method handle.
 */
package ru.zenlaro.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.ui.dialogs.UberAlertDialog;
import ru.zenlaro.android.ui.dialogs.error.ErrorModalDialog;
import ru.zenlaro.android.ui.dialogs.error.NoInternetConnectionErrorModalDialog;

public class UiUtil
{
  /**
   * Request code handed to the Play services error dialog when services are not usable.
   */
  private final static int PLAY_SERVICES_REQUEST_CODE = 0;

  private static final String UBER_PACKAGE = "com.ubercab";

  /**
   * Prefix tables are matched with startsWith, so a prefix of any length can sit in the same
   * array.
   */
  private static final String[] CARD_TYPE_MAESTRO = new String[]
          {"5018","5020","5038","5612","5893","6304","6759","6761","6762","6763","6769","0604","6390"};
  private static final String[] CARD_TYPE_MASTERCARD = new String[]
          {"50","51","52","53","54","55"};
  private static final String[] CARD_TYPE_AMEX = new String[]
          {"34","37"};
  private static final String[] CARD_TYPE_DINERS_CLUB = new String[]
          {"36","38","39","300","301","302","303","304","305","309"};
  private static final String[] CARD_TYPE_DISCOVER = new String[]
          {"6011","622","644","65"};
  private static final String[] CARD_TYPE_EN_ROUTE = new String[]
          {"2014","2149"};
  /**
   * Unlike the other tables, JCB is an inclusive numeric range over the first four digits: the low
   * bound comes first, the high bound second.
   */
  private static final int[] CARD_TYPE_JCB = new int[]
          {3528,3589};

  /**
   * Looks up the Activity method once by reflection, when the class is loaded. If the lookup
   * fails, the handle stays null and every call becomes a no-op.
   */
  public static class AnimScreens
  {
    private static Method overridePendingTransition;

    static
    {
      try
      {
        overridePendingTransition =
                Activity.class.getMethod("overridePendingTransition", new Class[] { Integer.TYPE, Integer.TYPE });
      }
      catch (NoSuchMethodException e)
      {
        overridePendingTransition = null;
      }
    }

    /**
     * Any failure during invocation is logged and swallowed, so callers never see an exception
     * from here.
     */
    public static void overridePendingTransition(Activity activity, int animEnter, int animExit)
    {
      if (overridePendingTransition != null)
        try
        {
          overridePendingTransition.invoke(activity, new Object[] { Integer.valueOf(animEnter), Integer.valueOf(animExit) });
        }
        catch (Exception e)
        {
          LOGGER.e("overridePendingTransition is not available");
        }
    }
  }

  private static final SimpleLogger LOGGER = new SimpleLogger(UiUtil.class.getName());

  /**
   * Reads the font attribute as a string and delegates to the String overload. The TypedArray is
   * recycled only after its value has been read.
   */
  public static void setCustomFont(View textViewOrButton, Context ctx,
                                   AttributeSet attrs, @NonNull int[] styleables,
                                   int fontId) {
    TypedArray ta = ctx.obtainStyledAttributes(attrs, styleables);
    String customFont = ta.getString(fontId);
    setCustomFont(textViewOrButton, ctx, customFont);
    ta.recycle();
  }

  /**
   * The constant names double as the strings getCardType returns and as the text put into the
   * card_not_supported message, so renaming a constant changes what the user sees.
   */
  public enum card{empty, visa, mastercard, maestro, Amex, DinersClub, Discover, enRoute, JCB}

  /**
   * Returns "empty" when nothing matches, for example for "" or "9999". Trace for "3530": it is
   * not 4, no Maestro or Mastercard prefix matches, it is not 34 or 37, no Diners, Discover or
   * enRoute prefix matches, and 3530 lies within 3528..3589, so the result is "JCB".
   */
  public static String getCardType(String cardNumber)
  {
    card cardType = card.empty;

    // Order matters because prefixes overlap. Maestro is tested before Mastercard, so "5018..." is
    // maestro while "5012..." falls through to mastercard. Short numbers match no longer prefix
    // in the checks below.
    if (cardNumber.startsWith("4"))
    {
      cardType = card.visa;
    }
    else if (UiUtil.cardTypeIs(CARD_TYPE_MAESTRO, cardNumber))
    {
      cardType = card.maestro;
    }
    else if (UiUtil.cardTypeIs(CARD_TYPE_MASTERCARD, cardNumber))
    {
      cardType = card.mastercard;
    }
    else if (UiUtil.cardTypeIs(CARD_TYPE_AMEX, cardNumber))
    {
      cardType = card.Amex;
    }
    else if (UiUtil.cardTypeIs(CARD_TYPE_DINERS_CLUB, cardNumber))
    {
      cardType = card.DinersClub;
    }
    else if (UiUtil.cardTypeIs(CARD_TYPE_DISCOVER, cardNumber))
    {
      cardType = card.Discover;
    }
    else if (UiUtil.cardTypeIs(CARD_TYPE_EN_ROUTE, cardNumber))
    {
      cardType = card.enRoute;
    }
    else if (UiUtil.cardTypeIsJCB(cardNumber))
    {
      cardType = card.JCB;
    }

    return cardType.toString();
  }

  /**
   * A number shorter than four characters gives false. The first four must be digits, or parseInt
   * throws.
   */
  private static boolean cardTypeIsJCB(String cardNumber)
  {
    if (cardNumber.length() < 4)
      return false;

    int prefix = CARD_TYPE_JCB[0];
    int suffix = CARD_TYPE_JCB[1];

    // For example, "35891234" gives 3589, which is the upper bound and still counts as JCB.
    int cardPrefix = Integer.parseInt(cardNumber.substring(0, 4));

    return (cardPrefix >= prefix && cardPrefix <= suffix);
  }

  /**
   * Compares each prefix against the same-length start of the number. A prefix longer than the
   * number does not match.
   */
  private static boolean cardTypeIs(String[] array, String cardNumber)
  {
    boolean isCardType = false;

    for(int i=0; i < array.length; i++)
    {
      if(cardNumber.startsWith(array[i]))
      {
        isCardType = true;
        break;
      }
    }

    return isCardType;
  }

  /**
   * Returns false without touching the view when the asset is null or empty. A view that is
   * neither an AppCompatTextView nor a Button makes the cast throw, which is logged and also
   * yields false.
   */
  public static boolean setCustomFont(View textViewOrButton, Context ctx, String asset)
  {
    boolean success = false;
    if (!TextUtils.isEmpty(asset))
    {
      try
      {
        if (textViewOrButton instanceof AppCompatTextView) {
          ((AppCompatTextView) textViewOrButton).setTypeface(null);
        } else {
          ((Button) textViewOrButton).setTypeface(null);
        }
        success = true;
      }
      catch (Exception e)
      {
        LOGGER.e("Could not get typeface: " + asset + " " + e);
      }
    }

    return success;
  }

  /**
   * Returns null rather than "" for a null list, an empty list or an empty separator. For example,
   * ["a","b","c"] joined with ", " gives "a, b, c", because the separator is added after every
   * element except the last.
   */
  public static String collectionToDelimitedString(List<String> collection, String separator)
  {
    String result = null;
    if (collection != null)
    {
      int size = collection.size();
      if ((size != 0) && (!isEmpty(separator)))
      {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < size; j++)
        {
          sb.append(collection.get(j));
          if (j != size - 1)
            sb.append(separator);
        }
        result = sb.toString();
      }
    }
    return result;
  }

  public static boolean isEmpty(CharSequence str)
  {
    return (str == null) || (str.length() == 0);
  }

  /**
   * The context must actually be a FragmentActivity, or the cast throws before any dialog is
   * shown.
   */
  public static void openNetworkErrorDialog(
          @NonNull Context activity, @NonNull ErrorModalDialog.Listener errorDialogListener) {
    ErrorModalDialog.createAndShow(
            NoInternetConnectionErrorModalDialog.class, (FragmentActivity) activity, errorDialogListener);
  }

  /**
   * Launches Uber if it is installed, using a trip deep link built from the current location, the
   * cinema location and address, and the product id. If Uber is missing, it falls back to the
   * store link.
   */
  public static void openUberApp(@NonNull Context context,@NonNull CinemaInfoResponse cinemaInfo, @NonNull String productId, @NonNull View view) {

    String clientId = Config.getUberClientId();

    try {

      final PackageManager pm = context.getPackageManager();
      // throws NameNotFoundException when Uber is not installed
      pm.getPackageInfo(UBER_PACKAGE, PackageManager.GET_ACTIVITIES);

      Intent launchUber;
      // With an empty product id, no ride details are sent and the app is simply opened at its
      // launch screen.
      if (productId.equals("")) {
        launchUber = pm.getLaunchIntentForPackage(UBER_PACKAGE);
      }
      else {

        Location myLoc = AppLocationManager.getSharedInstance().getLocation();
        String myLat = String.valueOf(myLoc.getLatitude());
        String myLon = String.valueOf(myLoc.getLongitude());
        String cinemaLat = String.valueOf(cinemaInfo.getLocation().getLatitude());
        String cinemaLon = String.valueOf(cinemaInfo.getLocation().getLongitude());

        // The address is URL-encoded because it is placed inside a URI string.
        String cinemaFormattedAddress = URLEncoder.encode(cinemaInfo.getAddress(), "utf-8");


        String uberCommand;

        // The seven arguments fill the resource's format placeholders in order, so their order
        // must match the string resource.
        uberCommand = context.getString
                (R.string.uber_deep_link_for_exsisting_app, clientId, myLat, myLon, cinemaLat, cinemaLon, cinemaFormattedAddress, productId);


        launchUber = new Intent(Intent.ACTION_VIEW, Uri.parse(uberCommand));
      }
      // Starting an activity from a context that is not an Activity requires NEW_TASK.
      launchUber.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(launchUber);

    }
    catch (PackageManager.NameNotFoundException e) {

      // The store link is opened only when Play services are usable. Otherwise the services check
      // itself shows its error dialog.
      try {
        if (isGooglePlayServicesAvailable(context)) {

          String link = context.getString(R.string.uber_deep_link_for_play_market, UBER_PACKAGE);
          Intent gotoPlayMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
          gotoPlayMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(gotoPlayMarket);
        }
      }
      catch (ActivityNotFoundException noPlayApp) {
        // Any shown Uber dialog is dismissed first so the Snackbar is not hidden behind it.
        UberAlertDialog.dismissIfShown();
        Snackbar.make(view, context.getString(R.string.error_info_absent_google_play), Snackbar.LENGTH_SHORT).show();
      }
    }
    catch (UnsupportedEncodingException e1) {
      // On an encoding failure the stack trace is printed and nothing is launched.
      e1.printStackTrace();
    }

  }

  /**
   * Same install check and store fallback as openUberApp, but the deep link carries only the promo
   * code, so no location is read.
   */
  public static void openUberAppPromo(@NonNull Context context, @NonNull String promo, @NonNull View view) {

    try {
      final PackageManager pm = context.getPackageManager();
      pm.getPackageInfo(UBER_PACKAGE, PackageManager.GET_ACTIVITIES);

      String uberCommand = null;
      Intent launchUber = null;

      uberCommand = context.getString(R.string.uber_deep_link_for_promo, promo);
      launchUber = new Intent(Intent.ACTION_VIEW, Uri.parse(uberCommand));

      launchUber.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(launchUber);
    }
    catch (PackageManager.NameNotFoundException e) {
      try {
        if (isGooglePlayServicesAvailable(context)) {

          String link = context.getString(R.string.uber_deep_link_for_play_market, UBER_PACKAGE);
          Intent gotoPlayMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

          gotoPlayMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(gotoPlayMarket);
        }
      }
      catch (ActivityNotFoundException noPlayApp) {
        Snackbar.make(view, context.getString(R.string.error_info_absent_google_play), Snackbar.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Returns true only on SUCCESS. Any other status shows Google's error dialog, which requires the
   * context to be an Activity because of the cast.
   */
  private static boolean isGooglePlayServicesAvailable(@NonNull Context context) {
    boolean isPlayServicesEnabled = false;

    final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    final int result = googleAPI.isGooglePlayServicesAvailable(context);
    if (result != ConnectionResult.SUCCESS) {

      googleAPI.showErrorDialogFragment((Activity) context, result, PLAY_SERVICES_REQUEST_CODE);
    }
    else {
      isPlayServicesEnabled = true;
    }
    return isPlayServicesEnabled;
  }

  /**
   * A null array gives null, and an empty array gives an empty set. Each station's distance is
   * stored in the map, but only the id keys are returned.
   */
  public static Set<IdParameters> getClosestSubwayStations(@Nullable SubwayStationResponse[] subwayStations) {

    Set<IdParameters> resultSet;

    if (null == subwayStations) {
      resultSet = null;
    }
    else {

      HashMap<IdParameters, Integer> subwayStationDistances = new HashMap<>();
      for (SubwayStationResponse station : subwayStations) {
        subwayStationDistances.put(new IdParameters(station.getId()), station.getSubwayStationDistance());
      }

      // The returned set is a read-only view of the map's key set, so callers cannot add or remove
      // ids.
      resultSet = Collections.unmodifiableSet(subwayStationDistances.keySet());
    }

    return resultSet;
  }


  /**
   * Does nothing for a null view. The window token ties the request to the window the view is in.
   */
  public static void hideKeyboard(View v) {

    if (null == v) return;

    InputMethodManager imm =
            (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  public static void showKeyboard(View v){

    if (null == v) return;

    InputMethodManager imm =
            (InputMethodManager) v.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);


    // SHOW_FORCED keeps the keyboard up until it is explicitly hidden. Because this toggles,
    // calling it while the keyboard is already shown may hide it.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

  /**
   * Returns false and shows a Snackbar for anything other than Visa, Maestro or Mastercard.
   */
  public static boolean isCardSupported(View view, String cardNumber){

    boolean isSupportedCard = true;

    String cardType = UiUtil.getCardType(cardNumber);
    card myCard = card.valueOf(cardType);

    if(!UiUtil.isCardSupported(cardNumber)) {
      isSupportedCard = false;

      Snackbar snackbar;
      // An unrecognised number gets a generic message, while a recognised but unsupported type,
      // such as "Amex", is named in the text.
      switch (myCard){
        case empty:
          snackbar = Snackbar.make(view, view.getContext().getString(R.string.this_card_not_supported), Snackbar.LENGTH_SHORT);
          break;
        default:
          snackbar = Snackbar.make(view, view.getContext().getString(R.string.card_not_supported, cardType), Snackbar.LENGTH_SHORT);
          break;
      }

      snackbar.show();
    }

    return isSupportedCard;
  }

  /**
   * The whitelist is Visa, Maestro and Mastercard. Every other type, including "empty", gives
   * false.
   */
  public static boolean isCardSupported(String cardNumber){

    boolean isSupportedCard = false;

    String cardType = UiUtil.getCardType(cardNumber);
    card myCard = card.valueOf(cardType);

    switch (myCard){
      case visa:
      case maestro:
      case mastercard:
        isSupportedCard = true;
        break;

      default:
        break;
    }

    return isSupportedCard;
  }

  /**
   * Returns null for every type without an icon here, including "empty", so callers must handle a
   * missing drawable.
   */
  public static Drawable getCardIcon(@NonNull Context context, String cardNumber){

    Drawable cardIcon = null;

    String cardType = UiUtil.getCardType(cardNumber);
    card myCard = card.valueOf(cardType);

    switch (myCard){

      case visa:
        cardIcon = ContextCompat.getDrawable(context, R.drawable.ic_visa);
        break;
      case mastercard:
        cardIcon = ContextCompat.getDrawable(context, R.drawable.ic_master);
        break;
      case maestro:
        cardIcon = ContextCompat.getDrawable(context, R.drawable.ic_maestro);
        break;

      default:
        break;
    }

    return cardIcon;
  }
}
