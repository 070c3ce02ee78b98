package com.daldaro.realcoco;

import androidx.appcompat.app.AppCompatActivity;

public class PushPopupActivity extends AppCompatActivity {
}
