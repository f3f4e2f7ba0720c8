/*
 * Edits, displays, rolls and evaluates dice formula strings built from digits, the operators + - x
 * /, parentheses, the die letters 'd' and 'n', and the letters 'w' and 'o'. formulaByInserting and
 * formulaByDeletingLast change a formula one token at a time, and formulaString turns it into
 * spaced display text. The three-argument roll rewrites each die term as random results, or as its
 * maximum, giving a details string. solve then evaluates that string: bracket groups first,
 * through recursion, then a token list from components is worked in division, multiplication and
 * addition passes. The two-argument roll and reduce chain these steps, and every roll draws from
 * one shared static Random.
 */
package com.belvatix.calculator.main;

import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class Formula {

    /**
     * Token kinds used by formulaByInserting for both the inserted text and the end of the current
     * formula: NUM for plain digits, OP for + - x /, P_O and P_C for open and close parenthesis, D
     * for text containing 'd' and DX for text containing 'n'.
     */
    public enum Insert {
        NUM,
        OP,
        P_O,
        P_C,
        D,
        DX
    }

    private static Random randomGenerator = new Random();

    /**
     * Returns a value in the inclusive range min..max, so rand(1, 6) yields 1 to 6; nextInt needs
     * a positive bound, so max must not be less than min.
     */
    public static int rand( int min, int max )
    {
        return randomGenerator.nextInt( ( max - min ) + 1 ) + min;
    }


    /**
     * The %+d format always writes a sign, so 5 gives "+5" and -3 gives "-3".
     */
    public static String toSignedString( Integer n )
    {
        return String.format( "%+d", n );
    }

    /**
     * 'n' is folded into 'd' first, then operators get spaces and display symbols, so "2n-1"
     * becomes "2d – 1" and "4x2" becomes "4 × 2". 'w' is replaced before 'o'; the inserted "[W]"
     * has no lowercase 'o', so it is not changed again, and "2w" becomes "2[W]".
     */
    public static String formulaString( String s )
    {
        String result = s.replace( "n", "d" );
        result = result.replace( "+", " + " );
        result = result.replace( "-", " \u2013 " );
        result = result.replace( "x", " \u00D7 " );
        result = result.replace( "/", " \u00F7 " );
        result = result.replace( "w", "[W]" );
        result = result.replace( "o", "[Wo]" );

        return result;
    }


    /**
     * Appends token i to formula s, merging or joining it with the term s ends in. The result
     * depends on the kind of the insert (ti) and the kind of the tail of s (ts). Pairs that no
     * branch handles fall through to plain concatenation at the end.
     */
    public static String formulaByInserting( String s, String i )
    {
        String result = "";

        // An empty formula takes the insert exactly as given, with no classification.
        if( s.length() == 0 )
        {
            result = i;
        }
        else
        {
            try
            {
                // An empty insert makes charAt throw; the catch below then returns "".
                Character ci = i.charAt( 0 );
                Insert ti = Insert.NUM;
                Insert ts = Insert.NUM;

                // 'd' is tested before 'n', and both before the first character, so any insert
                // containing a die letter is D or DX whatever it starts with.
                if( i.contains( "d" ))
                    ti = Insert.D;
                else if( i.contains( "n" ))
                    ti = Insert.DX;
                else if( ci == '+' || ci == '-' || ci == '/' || ci == 'x' )
                    ti = Insert.OP;
                else if( ci == '(' )
                    ti = Insert.P_O;
                else if( ci == ')' )
                    ti = Insert.P_C;

                String lastTerm = s;
                Integer sn = s.length();
                int si = sn-1;
                // ts comes from the last character when that is an operator or parenthesis;
                // otherwise the scan below looks through the whole last term.
                Character lastChar = s.charAt( sn-1 );

                if( lastChar == '+' || lastChar == '-' || lastChar == '/' || lastChar == 'x' )
                {
                    ts = Insert.OP;
                }
                else if( lastChar == '(' )
                {
                    ts = Insert.P_O;
                }
                else if( lastChar == ')' )
                {
                    ts = Insert.P_C;
                }
                else
                {
                    // the last term starts at the beginning unless an operator is found
                    si = 0;
                    // Scans back to the start of the last term. ts ends as the type of the
                    // leftmost 'd' or 'n' in that term, and lastTerm becomes just that term:
                    // "3+2d6" gives si 2 and "2d6".
                    for( int p=sn-1; p >= 0; p-- )
                    {
                        Character pChar = s.charAt( p );
                        if( pChar == 'd')
                        {
                            ts = Insert.D;
                        }
                        else if( pChar == 'n')
                        {
                            ts = Insert.DX;
                        }
                        else if( pChar == '+' || pChar == '-'|| pChar == '/'|| pChar == 'x' || pChar == '(' || pChar == ')' )
                        {
                            si = p+1;
                            lastTerm = lastTerm.substring( si );
                            break;
                        }
                    }
                }

                // Same die letter on both sides: if the sizes match, the count of the last term
                // goes up by one, else the insert is added as a new term. With s "3+2d6", insert
                // "1d6" gives "3+3d6" and insert "1d8" gives "3+2d6+1d8".
                if( (ti == Insert.D && ts == Insert.D) || (ti == Insert.DX && ts == Insert.DX ) )
                {
                    String lookupChar = "d";
                    if( ti == Insert.DX )
                        lookupChar = "n";

                    int lastDieIndex = lastTerm.indexOf( lookupChar );
                    int l_die = 0;
                    // A term that ends in its die letter, such as "2n", counts as size 0.
                    if( lastDieIndex+1 >= lastTerm.length() )
                        l_die = 0;
                    else
                        l_die = Integer.parseInt( lastTerm.substring( lastDieIndex+1 ));

                    int n_die = 0;
                    // An 'n' insert counts as size 0, so it only merges with an 'n' term that has
                    // no size digits yet: "2n" becomes "3n".
                    if( ti == Insert.DX )
                        n_die = 0;
                    else
                        n_die = Integer.parseInt( i.substring( i.indexOf( lookupChar )+1 ));

                    if( n_die == l_die)
                    {
                        // The count is the text before the die letter. If that text is empty,
                        // parseInt throws and the method returns "".
                        int n_mult = Math.abs( Integer.parseInt( lastTerm.substring( 0, lastDieIndex )));
                        n_mult++;
                        lastTerm = "" + n_mult + lastTerm.substring( lastDieIndex );
                        result = s.substring( 0, si ) + lastTerm;
                    }
                    else
                    {
                        result = s + "+" + i;
                    }
                }
                else if( ti == Insert.OP && ts == ti )
                {
                    // A new operator replaces a trailing one, so "2d6+" with "-" becomes "2d6-".
                    result = s.substring( 0, sn-1 ) + i;
                }
                else if( ti == Insert.P_O )
                {
                    // An open parenthesis after a value or a closing parenthesis gets an implied
                    // multiply: "2d6" with "(" gives "2d6x(". After an operator or another "(" the
                    // result stays empty and the fallback appends "(" as is.
                    if( ts == Insert.NUM || ts == Insert.D || ts == Insert.DX || ts == Insert.P_C )
                    {
                        result = s + "x(";
                    }
                }
                else if( ti == Insert.P_C )
                {
                    // Counts back for an unmatched "(": ic starts at 1, each ")" adds one, and the
                    // scan stops once a "(" brings ic to 0. "2x(3+4" finds one and ends in the
                    // fallback "2x(3+4)". "3+4" finds none, so the whole formula is wrapped as
                    // "(3+4)".
                    int ic = 1;
                    for( int pci=sn-1; pci >= 0 && ic > 0; pci-- )
                    {
                        Character pci_c = s.charAt( pci );
                        if( pci_c == '(' ) ic--;
                        else if( pci_c == ')' ) ic++;
                    }

                    if( ic > 0 )
                    {
                        result = "(" + s + ")";
                    }
                }
                else if( ts == Insert.NUM )
                {
                    // A die insert after a plain number drops the insert's first character, so "3"
                    // with "1d6" gives "3d6". Digits and operators after a number fall through to
                    // plain concatenation.
                    if( ti == Insert.D || ti == Insert.DX )
                    {
                        result = s + i.substring( 1 );
                    }
                    else
                    {
                        // ignore
                    }
                }
                else if( ts == Insert.D )
                {
                    // After a 'd' term an operator is simply appended. Anything else starts a new
                    // added term: "2d6" with "5" gives "2d6+5".
                    if( ti == Insert.OP )
                    {
                        // ignore
                    }
                    else
                    {
                        result = s + "+" + i;
                    }
                }
                else if( ts == Insert.DX )
                {
                    // l_die is the size already typed after the 'n' of the last term, or 0 when
                    // the term ends in 'n'.
                    int l_x_index = lastTerm.indexOf( "n" );
                    int l_die = 0;
                    if( l_x_index+1 >= lastTerm.length() )
                        l_die = 0;
                    else
                        l_die = Integer.parseInt( lastTerm.substring( l_x_index+1 ));

                    if( ti == Insert.D )
                    {
                        // A sizeless 'n' term takes the size of a 'd' insert and keeps its own
                        // count: "3+2n" with "1d8" becomes "3+2d8".
                        if( l_die == 0 )
                        {
                            int n_die = Integer.parseInt( i.substring( i.indexOf( "d" ) + 1 ));
                            int m_mult = Math.abs( Integer.parseInt( lastTerm.substring( 0, l_x_index ) ) );
                            result = s.substring( 0, si ) + m_mult + "d" + n_die;
                        }
                        else
                        {
                            result = s + "+" + i;
                        }
                    }
                    else if( ti == Insert.OP )
                    {
                        if( l_die == 0 )
                        {
                            result = s + i;
                        }
                    }
                    else if( ti != Insert.NUM )
                    {
                        // add plus
                        result = s + "+" + i;
                    }
                }
                else if( ts == Insert.P_C )
                {
                    // A value after a closing parenthesis gets an implied multiply: "(2+3)" with
                    // "4" gives "(2+3)x4".
                    if( ti == Insert.NUM || ti == Insert.D || ti == Insert.DX || ti == Insert.P_O )
                    {
                        result = s + "x" + i;
                    }
                }

                // Fallback for every pair that set nothing. This is how size digits reach an 'n'
                // term: "2n" with "6" gives "2n6".
                if( result.length() == 0 )
                    result = s + i;
            }
            catch( Exception e )
            {
                // Every step that can throw runs before result is assigned, so a failure logs and
                // returns "".
                Log.e("Roll", "Exception", e );
            }
        }

        return result;
    }

    /**
     * Removes a whole die suffix or a single character. "3+2d6" and "3+2d" both become "3+2", "5%"
     * becomes "5", while "3+2n6", "3+" and "12" lose only their last character.
     */
    public static String formulaByDeletingLast( String s )
    {
        int sn = s.length();
        if( sn == 0 )
           return "";

        // search for last operator
        int si = sn-1;
        for( int p=sn-1; p >= 0; p-- )
        {
            Character pChar = s.charAt(p);
            if( pChar == 'd' )
            {
                si = p;
                break;
            }
            else if( pChar == '%')
            {
                // actually, just delete it like d (percent)
                si = p;
                break;
            }
            else if( pChar == '+' || pChar == '-' || pChar == '/' || pChar == 'x' || pChar == '(' || pChar == ')' || pChar == 'n' )
                break;
        }

        // si keeps its start value sn-1 unless a 'd' or '%' is reached before any operator,
        // parenthesis or 'n'.
        return s.substring( 0, si );
    }


    /**
     * Output holder for roll: details is the rolled formula text, result its solved value, half
     * that value halved, and max the value with every die at its top face.
     */
    static public class RollParameters {
        public String  result = "";
        public Integer max = 0;
        public Integer half = 0;
        public String  details = "";
    }


    /**
     * Rolls s_temp twice: once with random faces for details, result and half, then once at
     * maximum for max. The returned flag comes from the first roll only.
     */
    public static Boolean roll( String s_temp, RollParameters rollParams )
    {
        Boolean result = true;

        RollParameters firstRollParameters = new RollParameters();
        result = roll( s_temp, firstRollParameters, false );
        if( rollParams != null )
        {
            rollParams.details = firstRollParameters.details;
            rollParams.result = solve( rollParams.details );

            int resultInt = rollParams.result.length() > 0 ? Integer.parseInt( rollParams.result ) : 0;
            // Integer division, so a result of 9 gives half 4 and -9 gives -4.
            rollParams.half = resultInt / 2;

            RollParameters maxRollParams = new RollParameters();
            roll( s_temp, maxRollParams, true );
            String maxRollResult = solve( maxRollParams.details );
            rollParams.max = maxRollResult.length() > 0 ? Integer.parseInt( maxRollResult ) : 0;
        }

        return result;
    }

    /**
     * Rewrites s_temp term by term into details. A term is the text between operators or
     * parentheses, and die and wound terms are replaced by their rolls. Only an empty input
     * returns false; on a caught exception true is still returned and details are left as they
     * were.
     */
    public static Boolean roll( String s_temp, RollParameters rollParams, boolean bAddMax )
    {

        Boolean result = true;
        if( s_temp.length() == 0  )
            return false;

        try {
            // 'n' terms roll exactly like 'd' terms.
            s_temp = s_temp.replace( "n", "d" );

            String s_result = "";

            String replaced_string = "";
            Integer bonus = 0;
            int n = s_temp.length();

            int b_d_e;
            int b_start = 0;
            int die_index = 0;
            int wound_index = 0;

            // Running i up to n, with '\0' standing in for the end, flushes the final term through
            // the same delimiter branch.
            for( int i = 0; i <= n; i++ )
            {
                Character c = i == n ? '\0' : s_temp.charAt( i );
                replaced_string = "";
                int b_e = i;

                if( c == '+' || c == '-' || c == '/' || c== 'x' || c == '(' || c == ')' || c== '\0' )
                {
                    // we have an operator
                    if( b_start < b_e )
                    {
                        // The strict comparisons need the die letter to lie inside the current
                        // term, after at least one character. The start value 0 and positions left
                        // over from earlier terms therefore never match.
                        if( die_index > b_start && die_index < b_e )
                        {
                            b_d_e = die_index + 1;
                            if( b_d_e < b_e )
                            {
                                // we have a die roll
                                String d_s_die = s_temp.substring( die_index+1, b_e );
                                String d_s_mult = s_temp.substring( b_start, die_index );

                                int d_mult = d_s_mult.length() > 0 ? Integer.parseInt( d_s_mult ) : 1;
                                int d_die = d_s_die.length() > 0 ? Integer.parseInt( d_s_die ) : 0;

                                // At maximum a term is count times size, so "3d6" becomes "18".
                                if( bAddMax )
                                {
                                  replaced_string = Integer.valueOf(d_mult*d_die).toString();
                                }
                                else
                                {
                                    if( d_die == 0 )
                                    {
                                        replaced_string = "0";
                                    }
                                    else
                                    {
                                        replaced_string = "(";

                                        // Up to six dice are listed one by one, "3d6" giving for
                                        // example "(4+1+6)". Larger counts show only the total,
                                        // such as "(37)" for "10d6". solve later sums the bracket
                                        // either way.
                                        if (d_mult <= 6) {
                                            // let the power of the die shine
                                            for (int r = 0; r < d_mult; r++) {
                                                Integer die = rand(1, d_die);
                                                replaced_string += die + (r + 1 < d_mult ? "+" : "");
                                            }
                                        } else {
                                            int total = 0;
                                            for (int r = 0; r < d_mult; r++)
                                                total += rand(1, d_die);
                                            replaced_string += total;
                                        }

                                        replaced_string += ")";
                                    }
                                }
                            }
                        }
                        else if( wound_index > b_start && wound_index < b_e )
                        {
                            // we have a wound
                            String d_s_die = s_temp.substring( wound_index+1, b_e );
                            String d_s_mult = s_temp.substring( b_start, wound_index );

                            int d_mult = d_s_mult.length() > 0 ? Integer.parseInt( d_s_mult ) : 1;
                            // A wound term always uses four-sided dice, and digits after the
                            // letter are ignored, so "2w" rolls as for example "(3+1)" with a
                            // maximum of "8".
                            int d_die = 4;

                            if( bAddMax )
                            {
                                replaced_string = Integer.valueOf(d_mult*d_die).toString();
                            }
                            else
                            {
                                if( d_die == 0 )
                                {
                                    replaced_string = "0";
                                }
                                else
                                {
                                    replaced_string = "(";

                                    if (d_mult <= 6) {
                                        // let the power of the die shine
                                        for (int r = 0; r < d_mult; r++) {
                                            Integer die = rand(1, d_die);
                                            replaced_string += die + (r + 1 < d_mult ? "+" : "");
                                        }
                                    } else {
                                        int total = 0;
                                        for (int r = 0; r < d_mult; r++)
                                            total += rand(1, d_die);
                                        replaced_string += total;
                                    }

                                    replaced_string += ")";
                                }
                            }
                        }
                        else
                        {
                            // A term with no die or wound letter is copied unchanged, for example
                            // the "3" in "2d6+3".
                            replaced_string = s_temp.substring( b_start, b_e );
                        }

                        // At the end c is '\0', so details end with a NUL character; components
                        // treats it as a split point and never keeps it.
                        s_result = s_result + replaced_string + c.toString();
                    }
                    else
                    {
                        s_result = s_result + c.toString();
                    }

                    // The next term starts just after this delimiter. die_index and wound_index
                    // are not reset; the range checks above filter out stale positions.
                    b_start = i+1;
                }
                else if( c == 'd' )
                {
                    // A later 'd' in the same term overwrites the earlier one, so the last die
                    // letter splits count from size.
                    die_index = i;
                }
                else if( c == 'w' || c == 'o' )
                {
                    wound_index = i;
                }
            }

            // add the bonus
            if( bonus != 0 )
            {
                if( s_result.length() > 0 )
                {
                    String signed = toSignedString( bonus );
                    s_result += signed;
                }
                else
                    s_result = bonus.toString();
            }

            // details are written only when a holder is given, so a null holder just validates
            // that the formula is not empty.
            if (rollParams != null)
                rollParams.details = s_result;
        }
        catch( Exception e )
        {
            Log.e("ROLL", "Exception Caught", e );
        }

        return result;
    }



    /**
     * Evaluates a formula string. Bracket groups are solved first by recursion. If die or wound
     * letters remain, only runs of plain numbers are summed and the dice are left as text.
     * Otherwise the number is computed, truncated to an int and returned as text. Empty input or
     * any parse failure returns "".
     */
    public static String solve( String formula )
    {
        String result = "";

        if( formula.length() == 0 )
            return result;

        try {
            String result_f = formula;
            String result_value = "";

            int b_e = 0;
            Character c_l;
            String s_str = "";
            int levelb = 0;

            b_e = result_f.length();

            for( int i=0; i<b_e; i++) {
                c_l = result_f.charAt( i );
                if( c_l == '(' )
                {
                    // find the matching closing bracket
                    levelb = 1;
                    int j;
                    // levelb tracks nesting depth. On leaving the loop, j is one past the matching
                    // ")", or b_e when no match is found.
                    for( j=i+1; j<b_e && levelb > 0; j++ )
                    {
                        Character c_j = result_f.charAt( j );
                        if( c_j == '(' )
                            levelb++;
                        else if( c_j == ')' )
                            levelb--;
                    }

                    // Text strictly between the brackets: for "(4+1)+3" this is "4+1", which
                    // solves to "5".
                    s_str = result_f.substring( i+1, j-1 );
                    String bresult = solve( s_str );
                    // A group that still holds letters keeps its brackets so it stays one unit in
                    // the outer string.
                    if( hasRoll( bresult ) )
                        bresult = "(" + bresult + ")";

                    // The character right after the ")" is copied here, and i = j plus the loop
                    // increment moves on past it.
                    if( j == b_e )
                        result_value += bresult;
                    else
                        result_value += bresult + result_f.charAt( j );

                    // skip the character already appended after the bracket
                    i = j;
                }
                else
                    result_value += c_l;
            }

            result_f = result_value;


            // The list alternates operator and operand, opening with "+" unless it opens with "-".
            // "3x4" becomes ["+","3","x","4"].
            ArrayList<String> componentArray = components( result_f );
            if( componentArray.size() > 0 && componentArray.get( 0 ).equals( "-" ) == false )
            {
                // start with a +
                componentArray.add( 0, "+" );
            }

            // remove operator pairs
            boolean bLastTypeOP = false;
            // An operator followed by another operator is glued onto the next component as a sign.
            // "3x-2" goes from ["+","3","x","-","2"] to ["+","3","x","-2"], which later multiplies
            // to -6.
            for( int i=0; i<componentArray.size()-1; i++)
            {
                String componentString = componentArray.get( i );
                if( componentString.length() == 1 )
                {
                    Character c = componentString.charAt( 0 );
                    if( c == '+' || c == '-' || c == 'x' || c == '/' )
                    {
                        // we have an element
                        if( bLastTypeOP )
                        {
                            // we have an operation pair ++, ++, +-, +x, x-, etc with no values inbetween
                            String secondComponentString = componentArray.get( i+1 );
                            secondComponentString = componentString + secondComponentString;
                            componentArray.set( i+1, secondComponentString );
                            componentArray.remove( i );
                            bLastTypeOP = false;
                        }
                        else
                        {
                            c = componentString.charAt( 0 );
                            if( c == '+' || c == '-' || c == 'x' || c == '/' )
                                bLastTypeOP = true;
                        }
                    }
                    else
                    {
                        bLastTypeOP = false;
                    }
                }
                else
                {
                    bLastTypeOP = false;
                }
            }

            String solution;



            // With letters present, each run of plain values between die terms is folded into one
            // signed value. Components holding "T" break runs the same way.
            boolean bHasRoll = hasRoll( result_f );
            if( bHasRoll )
            {
                    // we have a roll
                    int lastValue = 0;
                    int lastStart = 0;
                    int lastCount = 0;

                    // Example "2+3+d6": the "+" before "d6" finds two plain values, rewrites
                    // indices 0 and 1 as "+","5", removes the leftover pair and gives "5+d6".
                    // lastStart is where the current run's sign goes.
                    for( int i=0; i<componentArray.size(); i++ )
                    {
                        String component = componentArray.get( i );
                        if( component.equals( "+" ) )
                        {
                            String s_val = componentArray.get( i+1 );
                            if( hasRoll( s_val ) || s_val.contains( "T" ) )
                            {
                                if( lastCount > 1 ) // multiple values with no dice!
                                {
                                    String lastValStr = Integer.valueOf( Math.abs( lastValue ) ).toString();
                                    componentArray.set( lastStart, lastValue < 0 ? "-" : "+" );
                                    componentArray.set( lastStart+1, lastValStr );
                                    // lastStart now points past the folded pair. Everything from
                                    // there up to, but not including, the current operator is
                                    // removed, highest index first so the lower indices stay put.
                                    lastStart += 2;
                                    int clr_i = i-1;
                                    while( clr_i >= lastStart )
                                    {
                                        componentArray.remove( clr_i );
                                        clr_i--;
                                    }

                                    // reset our i (since we have decreased it)
                                    i = lastStart;
                                }
                                lastStart = i+2; // next component (i+1) has been rolled

                                lastValue = 0;
                                lastCount = 0;
                            }
                            else
                            {
                                // Plain values must parse as integers here; anything else throws
                                // and solve returns "".
                                int iRoll = Integer.parseInt( s_val );
                                lastValue += iRoll;
                                lastCount += 1;
                            }

                            // Skips the operand just read, so the loop lands on the next operator.
                            i++;
                        }
                        else if( component.equals( "-" ) )
                        {
                            String s_val = componentArray.get( i+1 );
                            if( hasRoll( s_val ) || s_val.contains( "T" ) )
                            {
                                if( lastCount > 1 ) // multiple values with no dice!
                                {
                                    String lastValStr = Integer.valueOf( Math.abs( lastValue ) ).toString();
                                    componentArray.set( lastStart, lastValue < 0 ? "-" : "+" );
                                    componentArray.set( lastStart+1, lastValStr );
                                    lastStart += 2;

                                    int clr_i = i-1;
                                    while( clr_i >= lastStart )
                                    {
                                        componentArray.remove( clr_i );
                                        clr_i--;
                                    }

                                    // reset our i (since we have decreased it)
                                    i = lastStart;
                                }
                                lastStart = i+2; // next component has been rolled

                                lastValue = 0;
                                lastCount = 0;
                            }
                            else
                            {
                                int iRoll = Integer.parseInt( s_val );
                                lastValue -= iRoll;
                            }

                            i++;
                        }
                        else if( component.equals( "/" ) || component.equals( "x" ) )
                        {
                            // Multiply and divide end the run without consuming an operand; the
                            // operand is then passed over because it is not an operator.
                            if( lastCount > 1 ) // multiple values with no dice!
                            {
                                String lastValStr = Integer.valueOf( Math.abs( lastValue ) ).toString();
                                componentArray.set( lastStart, lastValue < 0 ? "-" : "+" );
                                componentArray.set( lastStart+1, lastValStr );
                                lastStart += 2;

                                int clr_i = i-1;
                                while( clr_i >= lastStart )
                                {
                                    componentArray.remove( clr_i );
                                    clr_i--;
                                }

                                // reset our i (since we have decreased it)
                                i = lastStart;
                            }
                            lastStart = i+2; // next component has been rolled

                            lastValue = 0;
                            lastCount = 0;
                        }
                    }

                    // any last valued rolls?
                    if( lastCount > 1 ) // multiple values with no dice!
                    {
                        // A run still open at the end is folded and everything after it is
                        // dropped: "d6+2+3" becomes "d6+5".
                        String lastValStr = Integer.valueOf( Math.abs( lastValue ) ).toString();
                        componentArray.set( lastStart, lastValue < 0 ? "-" : "+" );
                        componentArray.set( lastStart+1, lastValStr );
                        lastStart += 2;

                        int clr_i = componentArray.size()-1;
                        while( clr_i >= lastStart )
                        {
                            componentArray.remove( clr_i );
                            clr_i--;
                        }
                    }


                    // get the string result
                    solution = "";
                    // A leading "+" is left out of the text and a leading "-" is kept.
                    if( componentArray.get(0).equals( "-" ) )
                        solution += componentArray.get(0);
                    for( int i=1; i<componentArray.size(); i++ )
                        solution += componentArray.get(i);
            }
            else
            {
                // Numeric evaluation in floats. iSpecialResult collects values marked with "T",
                // which are kept apart from the ordinary total iResult.
                float iResult = 0.0f;
                float iSpecialResult = 0.0f;

                // 1st pass, division
                for( int i=0; i<componentArray.size(); i++ )
                {
                    String component = componentArray.get( i );
                    if( component.equals( "/" ) )
                    {
                        // Each division replaces its three components with one: ["+","7","/","2"]
                        // becomes ["+","3.5"]. All divisions run before any multiplication.
                        String iFloat = componentArray.get( i-1 );
                        float iLVal = Float.parseFloat( iFloat );
                        iFloat = componentArray.get( i+1 );
                        float iRVal = Float.parseFloat( iFloat );
                        float fResult = iLVal/iRVal;

                        // remove the three...
                        int clr_i = i+1;
                        while( clr_i >= i-1 )
                        {
                            componentArray.remove( clr_i );
                            clr_i--;
                        }

                        componentArray.add( i-1, Float.valueOf( fResult ).toString() );
                        // After the replacement the result sits at i-1. Stepping back lets the
                        // loop continue with the component after it, so "8/2/2" is worked left to
                        // right to 2.
                        i--;
                    }
                }

                // 2nd pass, multiplication
                for( int i=0; i<componentArray.size(); i++ )
                {
                    // Multiplication uses the same three-into-one replacement as the division
                    // pass, on the list that pass left behind.
                    String component = componentArray.get( i );
                    if( component.equals( "x" ) )
                    {
                        String iFloat = componentArray.get( i-1 );
                        float iLVal = Float.parseFloat( iFloat );
                        iFloat = componentArray.get( i+1 );
                        float iRVal = Float.parseFloat( iFloat );
                        float fResult = iLVal * iRVal;

                        // remove the three...
                        int clr_i = i+1;
                        while( clr_i >= i-1 )
                        {
                            componentArray.remove( clr_i );
                            clr_i--;
                        }

                        componentArray.add( i-1, Float.valueOf( fResult ).toString() );
                        i--;
                    }
                }


                // 3rd pass, addition
                for( int i=0; i<componentArray.size(); i++ )
                {
                    String component = componentArray.get( i );
                    // Values marked "T" add to the special total with the marker removed; others
                    // add to the ordinary total.
                    if( component.equals( "+" ) )
                    {
                        String iFloat = componentArray.get( i+1 );
                        if( iFloat.contains( "T" ) )
                        {
                            iFloat = iFloat.replace( "T", "" );
                            float iValue = Float.parseFloat( iFloat );
                            iSpecialResult += iValue;
                        }
                        else
                        {
                            float iValue = Float.parseFloat( iFloat );
                            iResult += iValue;
                        }
                    }
                    else if( component.equals( "-" ) )
                    {
                        String iFloat = componentArray.get( i+1 );
                        if( iFloat.contains( "T" ) )
                        {
                            // we have a special value...
                            iFloat = iFloat.replace( "T", "" );
                            float iValue = Float.parseFloat( iFloat );
                            iSpecialResult += iValue;
                        }
                        else if( iSpecialResult > 0.0f )
                        {
                            // we have a standard value and there is S value left...
                            float iValue = Float.parseFloat( iFloat );
                            // Subtraction uses up the special total first and carries any
                            // shortfall into the ordinary one: with special 5, "-8" leaves special
                            // 0 and ordinary -3.
                            iSpecialResult -= iValue;
                            if( iSpecialResult < 0.0f )
                            {
                                iResult = iResult + iSpecialResult;
                                iSpecialResult = 0.0f;
                            }
                        }
                        else
                        {
                            // we have a normal value to reduce
                            float iValue = Float.parseFloat( iFloat );
                            iResult -= iValue;
                        }

                        i++;
                    }
                }


                // Both totals are truncated toward zero. A remaining special total is shown
                // separately, such as "0+3" for "5T-2".
                if( iSpecialResult > 0 )
                {
                    solution = Integer.valueOf((int) iResult).toString() + "+" + Integer.valueOf((int) iSpecialResult).toString();
                }
                else
                    solution = Integer.valueOf((int) iResult).toString();
            }

            result = solution;
        }
        catch( Exception e )
        {
            // On a parse or index failure the result stays "".
            Log.e("SOLVE", "Exception Caught", e );
        }

        return result;
    }

    /**
     * Rolls the formula once with random faces and solves it, then rewrites any "+-" as "-".
     */
    public static String reduce( String formula )
    {
        RollParameters rollParams = new RollParameters();
        roll(formula, rollParams, false);
        return solve( rollParams.details ).replace( "+-", "-" );
    }


    /**
     * True when the text holds any die or wound letter: 'd', 'n', 'w' or 'o'.
     */
    public static Boolean hasRoll( String formula )
    {
        boolean result = false;

        char chars[] = formula.toCharArray();
        for( char d : chars ) {
            if( d == 'd' || d == 'n' || d == 'w' || d == 'o' )
            {
                result = true;
                break;
            }
        }

        return result;
    }



    /**
     * Splits on + - x / into operands and one-character operator strings: "+3x4-" gives
     * ["3","x","4"]. Text is not otherwise checked, so "(4+1)" splits into "(4", "+", "1)".
     */
    private static ArrayList<String> components( String formula )
    {
        ArrayList<String> arrayComponents = new ArrayList<String>();
        String  strComponent;
        Character cc = '\0';
        int last_k = 0;
        int len = formula.length();

        for( int k=0; k<=len; k++)
        {
            // A '\0' inside the text, like the one roll leaves at the end of details, splits like
            // the end of the string and is never stored.
            cc = ( k == len ) ? '\0' : formula.charAt( k );
            if( cc == '+' || cc == '-' || cc == 'x' || cc == '/' || cc == '\0' )
            {
                if( last_k < k )
                {
                    strComponent = formula.substring( last_k, k );
                    arrayComponents.add( strComponent );
                }
                if( cc != '\0' )
                    arrayComponents.add( cc.toString() );
                last_k = k+1;
            }
        }

        // A leading "+", "x" or "/" is dropped, but a leading "-" stays so solve can treat it as a
        // sign.
        if( arrayComponents.size() > 0 )
        {
            String cr = arrayComponents.get( 0 );
            cc = cr.charAt( 0 );
            if( cc == '+' || cc == 'x' || cc == '/' )
            {
                // remove the +
                arrayComponents.remove( 0 );
            }
        }

        // A trailing operator is dropped only when something else remains, so a lone "+" comes
        // back unchanged.
        if( arrayComponents.size() > 1 )
        {
            String cr = arrayComponents.get( arrayComponents.size()-1 );
            cc = cr.charAt( 0 );
            if( cc == '+' || cc == '-' || cc == 'x' || cc == '/' )
            {
                // remove this elem
                arrayComponents.remove( arrayComponents.size()-1 );
            }
        }

        return arrayComponents;

    }



}
