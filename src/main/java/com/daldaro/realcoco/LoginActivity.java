package com.daldaro.realcoco;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    public static String loginSource = "";
}
