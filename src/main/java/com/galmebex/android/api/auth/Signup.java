/*
 * Builds the "auth"/"signUp" request from registration data without a token. The constructor
 * checks the string fields and stores every argument. getParams then turns them into a fresh map:
 * gender becomes a numeric "sex" code, each birth-date part becomes its own text entry, and a
 * fixed "terms" value is added.
 */
package com.galmebex.android.api.auth;

import com.galmebex.android.api.Method;

import java.util.HashMap;
import java.util.Map;

public final class Signup extends Method {

    public static enum Gender {
        MALE, FEMALE
    }

    /**
     * Sent as "terms" on every signup request.
     */
    private static final String TERMS = "1";

    String name;
    String surnames;
    String username;
    String email;
    String password;
    String password2;
    Gender gender;
    int birthDateDay;
    int birthDateMonth;
    int birthDateYear;
    String teamId;

    public Signup(OnMethodResponseListener listener, String name, String surnames,
            String username, String email, String password, String password2,
            Gender gender, int birthDateDay, int birthDateMonth, int birthDateYear,
            String teamId) {
        super(listener);
        
        // Only the seven string arguments are checked for null. Gender and the three birth-date
        // numbers are stored as given, with no range check.
        if (name == null || surnames == null || username == null || email == null ||
        		password == null || password2 == null || teamId == null)
            throw new IllegalArgumentException();
        
        this.name = name;
        this.surnames = surnames;
        this.username = username;
        this.email = email;
        this.password = password;
        this.password2 = password2;
        this.gender = gender;
        this.birthDateDay = birthDateDay;
        this.birthDateMonth = birthDateMonth;
        this.birthDateYear = birthDateYear;
        this.teamId = teamId;
    }

    @Override
    public String getMethod() {
        return "auth";
    }

    @Override
    public String getSubMethod() {
        return "signUp";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", name);
        map.put("surnames", surnames);
        map.put("username", username);
        map.put("email", email);
        map.put("password", password);
        map.put("password2", password2);
        // Switching on gender needs a non-null value when getParams runs. FEMALE gives "sex"="2",
        // and MALE falls to the default branch and gives "1".
        switch(gender) {
        case FEMALE:
    		map.put("sex", "2");
    		break;
        default:
    		map.put("sex", "1");
    		break;
        }
        // Each part is converted on its own, so day 5, month 11 and year 1990 are sent as "5",
        // "11" and "1990".
        map.put("birth_date_day", Integer.toString(birthDateDay));
        map.put("birth_date_month", Integer.toString(birthDateMonth));
        map.put("birth_date_year", Integer.toString(birthDateYear));
        map.put("terms", TERMS);
        map.put("team_id", teamId);
        return map;
    }
}
