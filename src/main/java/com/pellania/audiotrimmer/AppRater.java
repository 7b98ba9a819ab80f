/*
 * Decides when to ask the user to rate the app and shows a localized three-button dialog for it.
 * All state lives in a private preferences file: a flag that turns prompting off for good, the
 * time of the last "remind me later", the time of the first check, and a count of checks. Callers
 * only use maybePrompt, which reads that state and may open the dialog. Each button handler writes
 * back the values that gate later maybePrompt calls, so the flow runs in a loop: check, show,
 * record the choice, check again.
 */
package com.pellania.audiotrimmer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

/**
 * The context is kept for building the dialog and launching the store. Showing an AlertDialog from
 * it needs a context that can host a window.
 */
class AppRater {
    private final SharedPreferences prefs;
    private final Context context;

    AppRater(Context context) {
        this.context = context;
        // The "AppRater" file is shared by all instances. Separate AppRater objects see the same
        // flag, timestamps and counter.
        this.prefs = context.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
    }

    // Returns title, message and the three button labels in the device language
    private String[] getLocalizedStrings() {
        // Only the language part of the default locale is matched. Region variants such as
        // Brazilian and European Portuguese get the same text. Any language without a case falls
        // to the English default.
        String lang = Locale.getDefault().getLanguage();
        String rateDialogTitle;
        String rateDialogText;
        String rateButtonText;
        String closeButtonText;
        String neverButtonText;

        switch(lang) {
            case "es":
                rateDialogTitle = "Valorar la aplicación";
                rateDialogText = "Si te ha gustado la aplicación, ¿te importaría valorarla? No te llevará más de un minuto. ¡Gracias por tu apoyo!";
                rateButtonText = "Valorar ahora";
                closeButtonText = "Recuérdamelo más tarde";
                neverButtonText = "¡No, gracias!";
                break;
            case "fr":
                rateDialogTitle = "Evaluation de l'application";
                rateDialogText = "Vous aimez notre application, voulez-vous prendre un moment pour l'évaluer ? Cela ne vous prendra pas plus d'une minute. Merci de votre soutien !";
                rateButtonText = "Évaluer maintenant";
                closeButtonText = "Me rappeler plus tard";
                neverButtonText = "Non, merci";
                break;
            case "zh":
                rateDialogTitle = "給五顆星評價的鼓勵？";
                rateDialogText = "如果你喜歡這個 App，希望你能給予五顆星的評價，讓更多人下載使用它！";
                rateButtonText = "給五顆星";
                closeButtonText = "稍候提醒我";
                neverButtonText = "不，謝謝";
                break;
            case "de":
                rateDialogTitle = "Bewerte diese App";
                rateDialogText = "Falls dir diese App gefällt, könntest du dir bitte einen Moment Zeit nehmen, sie zu bewerten? Es dauert nicht länger als eine Minute. Vielen Dank für deine Unterstützung!";
                rateButtonText = "Jetzt bewerten";
                closeButtonText = "Später erinnern";
                neverButtonText = "Nein, danke";
                break;
            case "iw":
                rateDialogTitle = "דרגי את האפלקציה";
                rateDialogText = "אם את נהנית מהשימוש באפליקציה, מה דעתך לדרג אותה? זה לא ייקח יותר מדקה. תודה על התמיכה!";
                rateButtonText = "דרגי כעת";
                closeButtonText = "אחר כך";
                neverButtonText = "לא תודה";
                break;
            case "it":
                rateDialogTitle = "Vota quest'app";
                rateDialogText = "Se ti piace usare quest'app, ti dispiacerebbe trovare un momento per votarla? Non richiede più di un minuto. Grazie per il tuo supporto!";
                rateButtonText = "Votala adesso";
                closeButtonText = "Ricordamelo più tardi";
                neverButtonText = "No, Grazie";
                break;
            case "pt":
                rateDialogTitle = "Avaliar a aplicação";
                rateDialogText = "Gosta da aplicação? Então não se importaria de a avaliar? Não demora mais do que um minuto. Obrigado pelo seu apoio!";
                rateButtonText = "Avaliar agora";
                closeButtonText = "Mais tarde";
                neverButtonText = "Não, Obrigado";
                break;
            case "ru":
                rateDialogTitle = "Оцените это приложение";
                rateDialogText = "Если вам нравится это приложение не забудьте оценить его в Google Play, это потребует не более минуты вашего времени. Спасибо за вашу поддержку!";
                rateButtonText = "Оценить сейчас";
                closeButtonText = "Напомнить позже";
                neverButtonText = "Нет, спасибо";
                break;
            case "fa":
                rateDialogTitle = "به اپ امتياز دهيد";
                rateDialogText = "اگر از استفاده اين اپ لذت مي بريد درصورت امكان به ما امتياز دهيد . بيشتر از چند دقيقه زمان نمي برد. ممنون از حمات شما.";
                rateButtonText = "الان امتياز مي دهم";
                closeButtonText = "بعدا ياد آوري كن";
                neverButtonText = "نه ممنون";
                break;
            case "vi":
                rateDialogTitle = "Đánh giá ứng dụng";
                rateDialogText = "Nếu bạn thích ứng dụng này, bạn có thể vui lòng bỏ ra chút ít thời gian để đánh giá nó? Bạn sẽ chỉ mất khoảng 1 phút để thực hiện. Cảm ơn vì đã ủng hộ!";
                rateButtonText = "Đánh giá ngay";
                closeButtonText = "Nhắc lại sau";
                neverButtonText = "Không, cảm ơn";
                break;
            case "eu":
                rateDialogTitle = "Puntuatu app hau";
                rateDialogText = "App hau gustoko baduzu, tartetxo batean puntuatu nahiko zenuke? Minutu batean baino azkarrago egiten da. Eskerrik asko zure laguntzagatik!";
                rateButtonText = "Puntuatu orain";
                closeButtonText = "Galdetu geroago";
                neverButtonText = "Ez, eskerrik asko";
                break;
            case "ja":
                rateDialogTitle = "アプリの評価";
                rateDialogText = "このアプリをお使い頂き大変ありがとうございます。もしよろしければ1分程で済みますので、このアプリの評価をお願いします。ご協力感謝いたします！";
                rateButtonText = "今すぐ評価する";
                closeButtonText = "後でする";
                neverButtonText = "いえ、結構です";
                break;
            case "cs":
                rateDialogTitle = "Ohodnotit aplikaci";
                rateDialogText = "Pokud se Vám aplikace líbí, rádi bychom Vás poprosili o její ohodnocení. Nezabere to více než minutu. Děkujeme za Vaši podporu!";
                rateButtonText = "Ohodnotit nyní";
                closeButtonText = "Později";
                neverButtonText = "Ne, díky";
                break;
            case "tr":
                rateDialogTitle = "Bu uygulamaya puan verin";
                rateDialogText = "Eğer bu uygulamayı beğendiyseniz birkaç dakikanızı ayırarak puan verir miydiniz? Bir dakikadan fazla sürmeyecek. Desteğiniz için teşekkür ederiz!";
                rateButtonText = "Puan ver";
                closeButtonText = "Belki daha sonra";
                neverButtonText = "Hayır";
                break;
            case "ko":
                rateDialogTitle = "앱의 평가";
                rateDialogText = "이 응용 프로그램을 사용하셔야 대단히 감사합니다. 만약 괜찮 으시면 1 분 정도로 끝나기 때문에이 응용 프로그램의 평가를 부탁드립니다. 도와 주셔서 감사합니다!";
                rateButtonText = "지금 평가";
                closeButtonText = "나중에하는";
                neverButtonText = "아니, 괜찮아요";
                break;
            case "pl":
                rateDialogTitle = "Oceń aplikację";
                rateDialogText = "Jeśli podoba Ci ta się aplikacja, to czy poświęcisz chwilę, aby ją ocenić? Nie zajmie Ci to dłużej niż minutę. Dziękujemy za Twoje wsparcie!";
                rateButtonText = "Oceń teraz";
                closeButtonText = "Przypomnij mi później";
                neverButtonText = "Nie, dziękuję";
                break;
            case "uk":
                rateDialogTitle = "Оцініть цей додаток";
                rateDialogText = "Якщо вам подобається цей додаток - не забудьте оцінити його у Google Play, це займе лише хвилину вашого часу. Дякуємо за вашу підтримку!";
                rateButtonText = "Оцінити зараз";
                closeButtonText = "Нагадати пізніше";
                neverButtonText = "Ні, дякую";
                break;
            default:
                rateDialogTitle = "Rate this app";
                rateDialogText = "If you enjoy playing this app, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!";
                rateButtonText = "Rate It Now";
                closeButtonText = "Remind Me Later";
                neverButtonText = "No, Thanks";
                break;
        };
        // The order here is a contract with showRatingDialog, which reads by index: 0 title, 1
        // message, 2 rate label, 3 later label, 4 never label. Reordering would put labels on the
        // wrong buttons.
        return new String[]{rateDialogTitle, rateDialogText, rateButtonText, closeButtonText, neverButtonText};
    }

    /**
     * The signature matches DialogInterface.OnClickListener so it can be passed as a method
     * reference. The dialog and id arguments are not used.
     */
    private void onRateClicked(DialogInterface dialog, int id) {
        SharedPreferences.Editor edit = prefs.edit();
        // Prompting is switched off before the store is opened. This way, tapping "rate" ends all
        // future prompts whether or not the store launch works.
        edit.putBoolean("showRater", false);
        edit.apply();
        final String appPackageName = context.getPackageName();
        try {
            // The market: scheme targets an installed store app. If no activity handles it,
            // ActivityNotFoundException is caught and the same package is opened as an https store
            // page instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void onRemindLaterClicked(DialogInterface dialog, int id) {
        SharedPreferences.Editor edit = prefs.edit();
        // Storing a positive timestamp moves maybePrompt into its three-day reminder branch from
        // then on. After that, the first-use and counter checks no longer run. The showRater flag
        // is left true, so prompting continues.
        edit.putLong("lastRemindMeLater", System.currentTimeMillis());
        edit.apply();
    }

    private void onNoThanksClicked(DialogInterface dialog, int id) {
        SharedPreferences.Editor edit = prefs.edit();
        // Same effect as rating but without opening the store. maybePrompt returns at once on
        // every later call.
        edit.putBoolean("showRater", false);
        edit.apply();
    }

    private void showRatingDialog() {
        String[] strings = getLocalizedStrings();

        // The positive button is mapped to rate, the negative button to remind later, and the
        // neutral button to never. If the dialog is cancelled (back press or outside tap), none of
        // these handlers run and no preference changes. The next qualifying maybePrompt call shows
        // it again.
        new AlertDialog.Builder(context)
            .setTitle(strings[0])
            .setMessage(strings[1])
            .setPositiveButton(strings[2], this::onRateClicked)
            .setNegativeButton(strings[3], this::onRemindLaterClicked)
            .setNeutralButton(strings[4], this::onNoThanksClicked)
            .show();
    }

    void maybePrompt() {
        // A missing key counts as true, so a fresh install is eligible for prompting.
        boolean showRater = prefs.getBoolean("showRater", true);
        if(!showRater) return;
        long lastRemindMeLater = prefs.getLong("lastRemindMeLater", -1);
        // The default of -1 and any value at or below zero mean "remind later" was never chosen.
        if(lastRemindMeLater > 0) {
            //Check if 3 days have passed since the user asked to be reminded later
            long toMaybeShow = lastRemindMeLater + 1000 * 60 * 60 * 24 * 3;
            // The three-day span is 1000*60*60*24*3 = 259,200,000 ms. This is computed in int
            // without overflow and widened to long. For example, a reminder stored at time T
            // qualifies at T + 259,200,000 or later. Because lastRemindMeLater only changes when
            // "remind later" is tapped again, every call past that point shows the dialog until a
            // button is pressed.
            long nowMillis = System.currentTimeMillis();
            if(nowMillis >= toMaybeShow) {
                showRatingDialog();
            }
        } else {
            long firstTimeStamp = prefs.getLong("firstTimeStamp", -1);
            // On the first check, the current time is saved as the start of the seven-day window.
            // Later calls reuse the stored value.
            if(firstTimeStamp < 0) {
                firstTimeStamp= System.currentTimeMillis();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("firstTimeStamp", firstTimeStamp);
                edit.apply();
            }
            long daysSinceFirst = 1000 * 60 * 60 * 24;
            // One day is 86,400,000 ms, and integer division floors the result. For example, 6.9
            // days elapsed gives 6, which is below the threshold.
            daysSinceFirst = (System.currentTimeMillis() - firstTimeStamp)/daysSinceFirst;
            int promptsCounter = prefs.getInt("promptsCounter", 0);
            // Either condition is enough. The counter is read before it is incremented, so with no
            // time limit reached, calls 1 to 10 read 0 to 9 and do nothing. Call 11 reads 10 and
            // shows the dialog.
            if(daysSinceFirst >= 7 || promptsCounter >= 10) {
                showRatingDialog();
            }

            SharedPreferences.Editor edit = prefs.edit();
            // The counter is bumped on every call in this branch, including calls that show the
            // dialog. Once a threshold is met, it stays met, so the dialog reappears on each call
            // until the user picks an option.
            edit.putInt("promptsCounter", promptsCounter + 1);
            edit.apply();

        }
    }
}
