/*
 * Dice-formula calculator screen: button presses edit an encoded formula string, and a roll
 * evaluates it through Formula, then shows the total plus half, max and detail text. The formula
 * and every result string are static, so they outlive a recreated fragment and are pushed back
 * into fresh views by refreshStrings. A roll with dice animates by re-evaluating every 50 ms until
 * mRollTimer passes 0.3, and only the last pass fills half, max and details. The layout and button
 * tints follow Master's current theme. Layouts with a switch button show either half/max or
 * details, never both.
 */
package com.belvatix.calculator.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvatix.calculator.R;

import java.text.NumberFormat;

public class CalculatorFragment extends Fragment {

    /**
     * Grows by 0.05 per animated pass, one pass every 50 ms. Starting at 0 it gives about 0.3 s of
     * re-rolls, while a preset of 100 makes the first pass final.
     */
    private float mRollTimer = 0;
    /**
     * Encoded formula; Formula.formulaString turns it into display text. Empty means nothing
     * entered, which makes the clear button read AC instead of C.
     */
    public static String sFormula = "";
    /**
     * Locale-formatted total of the last roll; empty until a roll succeeds or after a full AC.
     */
    private static String sResultString = "";
    private static String sHalfString = "";
    private static String sMaxString = "";
    private static String sDetailsString = "";
    private Button mClearButton;
    private TextView mFormulaView;
    private TextView mResultView;
    private View mHalfMaxView;
    private TextView mHalfView;
    private TextView mMaxView;
    private TextView mDetailsView;

    public enum Buttons {
        N0, N1, N2, N3, N4, N5, N6, N7, N8, N9,
        D2, D3, D4, D5, D6, D8, D10, D12, D20, D100, DX,
        STR, DEX, CON, INT, WIS, CHA, LEVEL, PROF,
        W, WOFF,
        P_OPEN, P_CLOSE,
        ADD, SUBTRACT, MULTIPLY, DIVIDE,
        ROLL, SAVE, DEL, AC
    }
    /**
     * Each value names the panel that is hidden. NONE means the layout has no switch, and both
     * panels stay as the layout defines them.
     */
    private enum HideType {
        NONE,
        DETAIL,
        HALF_MAX
    }
    private HideType hideType = HideType.NONE;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int layout;
        // Any theme not listed here, DARK included, falls back to the default layout.
        switch (Master.getInstance().getTheme()) {
            case LIGHT:
                layout = R.layout.fragment_calculator_light;
                break;
            case DUNGEON:
                layout = R.layout.fragment_calculator_dungeon;
                break;
            case FOREST:
                layout = R.layout.fragment_calculator_forest;
                break;
            case BLOOD:
                layout = R.layout.fragment_calculator_blood;
                break;
            case ICE:
                layout = R.layout.fragment_calculator_ice;
                break;
            case FIRE:
                layout = R.layout.fragment_calculator_fire;
                break;
            case DARK:
                layout = R.layout.fragment_calculator_dark;
                break;
            default:
                layout = R.layout.fragment_calculator;
                break;
        }
        ViewGroup rootView = (ViewGroup)inflater.inflate(layout, container, false);

        // Any failure while binding views is only logged, so the inflated view is still returned.
        try {
            mFormulaView = rootView.findViewById(R.id.calc_formula);
            mResultView = rootView.findViewById(R.id.calc_result);
            mClearButton = rootView.findViewById(R.id.calc_clear);
            mClearButton.setText(sFormula.length() == 0 ? "AC" : "C");

            mHalfMaxView = rootView.findViewById(R.id.calc_half_max);
            mHalfView = rootView.findViewById(R.id.calc_half);
            mMaxView = rootView.findViewById(R.id.calc_max);
            mDetailsView = rootView.findViewById(R.id.calc_detail);

            refreshStrings();

            // Only a layout with a switch button toggles panels. It starts with half/max hidden
            // and shows details only if a result already exists.
            if (rootView.findViewById(R.id.calc_switch) != null) {
                mHalfMaxView.setVisibility(View.INVISIBLE);
                mDetailsView.setVisibility(View.INVISIBLE);
                hideType = HideType.HALF_MAX;
                if (sResultString.length() > 0) {
                    updateHidden();
                }
            }

            refresh(rootView);
        } catch (Exception e) {
            Log.d("Calculator", "Exception Caught", e);
        }
        return rootView;
    }

    /**
     * Re-pushes the static strings into the current views after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshStrings();
    }

    @SuppressWarnings("ConstantConditions")
    public void refresh() {
        // getView() is null before onCreateView or after the view is destroyed.
        refresh(getView());
    }
    public void refresh(View rootView) {

        // The top byte is alpha, so the save and switch buttons get a translucent tint and the
        // roll button an opaque one. DARK uses the default pair.
        int buttonColor;
        int rollColor;
        switch (Master.getInstance().getTheme()) {
            case LIGHT:
                buttonColor = 0xC0000000;
                rollColor = 0xFF000000;
                break;
            case DUNGEON:
                buttonColor = 0xC0FFFFFF;
                rollColor = 0xFF57C0FA;
                break;
            case FOREST:
                buttonColor = 0xC0FFFFFF;
                rollColor = 0xFF9BD4B6;
                break;
            case BLOOD:
                buttonColor = 0xC0FFFFFF;
                rollColor = 0xFFFAC2BA;
                break;
            case ICE:
                buttonColor = 0xC0586D77;
                rollColor = 0xFF2C363B;
                break;
            case FIRE:
                buttonColor = 0xC0FDC107;
                rollColor = 0xFF93270E;
                break;
            default:
                buttonColor = 0xC0FFFFFF;
                rollColor = 0xFFFFFFFF;
                break;
        }

        ImageButton saveButton = rootView.findViewById(R.id.calc_save);
        // mutate() gives this button its own drawable state, so the filter does not spread to
        // other users of the same drawable resource.
        saveButton.getDrawable().mutate().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
        ImageButton switchButton = rootView.findViewById(R.id.calc_switch);
        if (switchButton != null) {
            switchButton.getDrawable().mutate().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
        }
        ImageButton rollButton = rootView.findViewById(R.id.calc_roll);
        rollButton.getDrawable().mutate().setColorFilter(rollColor, PorterDuff.Mode.MULTIPLY);
    }

    public void onPress(Buttons thisButton) {
        if (thisButton == Buttons.ROLL) {
            if (sFormula.length() > 0) {
                roll();
                // Only a non-empty formula is rolled and stored in recents, after it has been
                // evaluated.
                Master.getInstance().addRecent(sFormula);
            }
        } else if (thisButton == Buttons.DEL) {
            if (sFormula.length() != 0) {
                sFormula = Formula.formulaByDeletingLast(sFormula);
                mFormulaView.setText(Formula.formulaString(sFormula));
            }
        } else if (thisButton == Buttons.SAVE) {
            save();
        } else if (thisButton == Buttons.AC) {
            // AC works in two stages. The first press clears the formula and leaves the dimmed
            // result visible; a press on an empty formula clears all result strings and hides both
            // panels.
            if (sFormula.length() != 0) {
                sFormula = "";
                mFormulaView.setText("");
                setResultTextColor(true);
            } else {
                sResultString = "";
                sHalfString = "";
                sMaxString = "";
                sDetailsString = "";
                refreshStrings();
                if (hideType != HideType.NONE) {
                    mHalfMaxView.setVisibility(View.INVISIBLE);
                    mDetailsView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Keys with no case here, such as STR to PROF, leave input empty, so nothing is
            // inserted, but the press sound still plays.
            String input = "";
            switch (thisButton) {
                case N0: input = "0"; break;
                case N1: input = "1"; break;
                case N2: input = "2"; break;
                case N3: input = "3"; break;
                case N4: input = "4"; break;
                case N5: input = "5"; break;
                case N6: input = "6"; break;
                case N7: input = "7"; break;
                case N8: input = "8"; break;
                case N9: input = "9"; break;
                case D2: input = "1d2"; break;
                case D3: input = "1d3"; break;
                case D4: input = "1d4"; break;
                case D5: input = "1d5"; break;
                case D6: input = "1d6"; break;
                case D8: input = "1d8"; break;
                case D10: input = "1d10"; break;
                case D12: input = "1d12"; break;
                case D20: input = "1d20"; break;
                case D100: input = "1d100"; break;
                case DX: input = "1n"; break;
                case W: input = "1w"; break;
                case WOFF: input = "1o"; break;
                case P_OPEN: input = "("; break;
                case P_CLOSE: input = ")"; break;
                case ADD: input = "+"; break;
                case SUBTRACT: input = "-"; break;
                case MULTIPLY: input = "x"; break;
                case DIVIDE: input = "/"; break;
                default: break;
            }
            if (input.length() > 0) {
                sFormula = Formula.formulaByInserting(sFormula, input);
                mFormulaView.setText(Formula.formulaString(sFormula));
                // The shown result no longer matches the edited formula, so it is dimmed until the
                // next roll.
                setResultTextColor(true);
            }
        }
        // Rolling plays its own sound
        if (thisButton != Buttons.ROLL) {
            Master.getInstance().playPressSound();
        }
        // Keeps the clear label in step with the formula after every branch above.
        if (sFormula.length() == 0) {
            mClearButton.setText("AC");
        }
        else {
            mClearButton.setText("C");
        }
    }

    private void setResultTextColor(boolean transparent) {
        // The result view's colour list is reused at alpha 64 (dimmed) or 255 (full) for all four
        // result views, so they always share one shade.
        ColorStateList color = mResultView.getTextColors().withAlpha(transparent ? 64 : 255);
        mResultView.setTextColor(color);
        mHalfView.setTextColor(color);
        mMaxView.setTextColor(color);
        mDetailsView.setTextColor(color);
    }

    /**
     * Replaces the current formula and rolls it. Unlike the ROLL key, this path does not add the
     * formula to recents.
     */
    public void roll(String formula) {
        sFormula = formula;
        mFormulaView.setText(Formula.formulaString(sFormula));
        roll();
    }

    private void roll() {
        // A formula without dice needs no animation. A timer of 100 makes the first executeRoll
        // pass final, and the plain press sound is used.
        if (Formula.hasRoll(sFormula)) {
            mRollTimer = 0;
            Master.getInstance().playRollSound();
        } else {
            mRollTimer = 100.0f;
            Master.getInstance().playPressSound();
        }
        executeRoll();
    }
    private void executeRoll() {
        try {
            Formula.RollParameters rollParams = new Formula.RollParameters();
            Formula.roll(sFormula, rollParams);
            // The result text must parse as an int; for example "1234" is shown as "1,234" in an
            // English locale. Anything else throws and is caught below.
            sResultString = NumberFormat.getInstance().format(Integer.parseInt(rollParams.result));
            sHalfString = "";
            sMaxString = "";
            sDetailsString = "";
            // Both panels stay hidden while interim totals animate; updateHidden reveals the right
            // one on the final pass.
            if (hideType != HideType.NONE) {
                mDetailsView.setVisibility(View.INVISIBLE);
                mHalfMaxView.setVisibility(View.INVISIBLE);
            }
            setResultTextColor(false);

            // Re-roll every 50 ms until the timer runs out, then show the final details
            if (mRollTimer > 0.3f) {
                // The final pass fills the extra fields. " = " makes the details read as an
                // equation ending in the total.
                sHalfString = NumberFormat.getInstance().format(rollParams.half);
                sMaxString = NumberFormat.getInstance().format(rollParams.max);
                sDetailsString = Formula.formulaString(rollParams.details) + " = ";
                updateHidden();
            } else {
                // Each pass schedules the next on this thread's looper, so the chain ends only
                // when the timer check above picks the final branch.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeRoll();
                    }
                }, 50);
                mRollTimer += 0.05f;
            }
            // Runs on every pass, so each interim total appears as it is rolled.
            refreshStrings();
        }
        catch (Exception e) {
            Log.e("ROLL", "Exception Caught", e);
        }
    }

    /**
     * sFormula is read when OK is tapped, not when the dialog opens. An empty name or formula is
     * passed on unchanged to Master.addSaved.
     */
    private void save() {
        final EditText nameInput = new EditText(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Save Roll");
        builder.setView(nameInput);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Master.getInstance().addSaved(nameInput.getText().toString(), sFormula);
                // Makes the menu's saved list show the new entry at once.
                MainActivity.getInstance().getMenuFragment().refreshSaved();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
    /**
     * Toggles only between DETAIL and HALF_MAX. With NONE nothing changes, and updateHidden then
     * leaves visibility alone.
     */
    public void onSwitchPress(View thisView) {
        if (hideType == HideType.DETAIL) {
            hideType = HideType.HALF_MAX;
        }
        else
        if (hideType == HideType.HALF_MAX) {
            hideType = HideType.DETAIL;
        }
        updateHidden();
    }
    private void updateHidden() {
        if (hideType == HideType.DETAIL) {
            mDetailsView.setVisibility(View.INVISIBLE);
            mHalfMaxView.setVisibility(View.VISIBLE);
        }
        else
        if (hideType == HideType.HALF_MAX) {
            mDetailsView.setVisibility(View.VISIBLE);
            mHalfMaxView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Needs every view field bound first, which is why onCreateView calls it only after the
     * findViewById calls.
     */
    private void refreshStrings() {
        mFormulaView.setText(Formula.formulaString(sFormula));
        mResultView.setText(sResultString);
        mHalfView.setText(sHalfString);
        mMaxView.setText(sMaxString);
        mDetailsView.setText(sDetailsString);
    }
}
