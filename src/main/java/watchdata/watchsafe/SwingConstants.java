/*
 * Holds the pixel sizes and offsets, plus one colour, for the application's dialogs as constants
 * of an interface, so classes in the package can refer to them as SwingConstants.NAME. The values
 * are grouped by dialog: main window, PIN unlock, rename, PIN change, token init, password entry,
 * file selection and a custom warning box. Rename imports javax.swing classes one by one, so there
 * the plain name resolves to this interface rather than javax.swing.SwingConstants. Rename places
 * its controls with absolute setBounds under a null layout, so changing a value here moves a
 * control directly and can push it past the dialog's edge.
 */
package watchdata.watchsafe;

import java.awt.Color;

/**
 * 主界面，对话框尺寸规格
 * 
 */
public interface SwingConstants
{
    /**.
     * 主界面
     */
    int SWING_DIALOG_HEIGHT=160;
    /**
     * Interface fields are implicitly public, static and final, and these int values are
     * compile-time constants copied into the classes that use them, so changing one needs those
     * classes recompiled.
     */
    int SWING_DIALOG_LENGTH=440;
    
    //主面板背景面板
    int SWING_CONTENT_X=20;
    int SWING_CONTENT_Y=25;
    int SWING_LABEL_LENGTH=180;
    int SWING_LABEL_HEIGHT=20;
    int SWING_INPUT_LENGTH=210;
    int SWING_INPUT_HEIGHT=20;
    int SWING_CONTENT_SPACE=50;
    /**
     * Rename also uses this shared button size, giving its OK and Cancel buttons 100×25 pixels.
     */
    int SWING_BUTTON_LENGTH=100;
    int SWING_BUTTON_HEIGHT=25;
    int SWING_BUTTON_UP_SPACE=10;
    
    /**.
     * 解锁界面大小
     */
    
    int     SWING_UNLOCKPIN_X            = 20;                      // input背景x坐标
    int     SWING_UNLOCKPIN_Y            = 25;                      // unlock背景y坐标
    int     SWING_UNLOCKPIN_DIALOG_LENGTH = 330;                    // 对话框长度
    int     SWING_UNLOCKPIN_DIALOG_HEIGHT = 200;                    // 对话框高度
    int     SWING_UNLOCKPIN_LABEL_LENGTH  = 100;                    // 文字标签长度
    int     SWING_UNLOCKPIN_LABEL_HEIGHT  = 20;                     // 文字标签高度
    int     SWING_UNLOCKPIN_INPUT_LENGTH  = 170;                    // 用户输入长度
    int     SWING_UNLOCKPIN_INPUT_HEIGHT  = 20;                     // 用户输入高度
    int     SWING_UNLOCKPIN_MESSAGELABEL  = 400;                    // 显示信息长度
    
     /**.
     * 改名界面大小
     */

    int     SWING_RENAME_X            = 20;                                  //input背景x坐标
    int     SWING_RENAME_Y            = 25;                                  //rename背景y坐标
    /**
     * Rename's label (180) plus input (170), starting at x 20, ends at 370, which leaves 20 pixels
     * inside this width; widening either one needs this widened too.
     */
    int     SWING_RENAME_DIALOG_LENGTH = 390;                                //对话框长度
    /**
     * Rename's buttons start at y 65 and are 25 high, so they end at 90 within this height.
     */
    int     SWING_RENAME_DIALOG_HEIGHT = 150;                                //对话框高度
    int     SWING_RENAME_LABEL_LENGTH  = 180;                                //文字标签长度
    int     SWING_RENAME_LABEL_HEIGHT  = 20;                                 //文字标签高度
    int     SWING_RENAME_INPUT_LENGTH  = 170;                                //用户输入长度
    int     SWING_RENAME_INPUT_HEIGHT  = 20;                                 //用户输入高度
    
    /**.
     * 修改密码界面大小
     */

    int     SWING_SETPIN_DIALOG_LENGTH      = 380;                           //对话框长度
    int     SWING_SETPIN_DIALOG_HEIGHT     = 230;
    int     SWING_SETPIN_X                  = 20;                               //input背景x坐标
    int     SWING_SETPIN_Y                  = 25;                               //setpin背景y坐标
    int     SWING_SETPIN_LABEL_LENGTH       = 150;                           //文字标签长度
    /**
     * The long variant doubles the normal label length of 150.
     */
    int     SWING_SETPIN_LABEL_LENGTH_LONG = 300;
    int     SWING_SETPIN_LABEL_HEIGHT       = 20;                                //文字标签高度
    int     SWING_SETPIN_INPUT_LENGTH       = 170;                           //用户输入长度
    int     SWING_SETPIN_INPUT_HEIGTH       = 20;                                //用户输入高度
    int     SWING_SETPIN_CONTENT_SPACE      = 10;                                //内层Panel与用户输入的高度 
    int     SWING_SETPIN_BUTTON_UP_SPACE    = 20;                                //用户输入与按钮的间距


    
    /**.
     * init界面
     */
    //init 背景
    int     SWING_INITTOKEN_DIALOG_LENGTH = 400;                              //对话框长度
    int     SWING_INITTOKEN_DIALOG_HEIGHT = 520;                              //对话框高度
    int     SWING_INITTOKEN_BODER_LENGTH = 390;                                 //boder长度
    int     SWING_INITTOKEN_BODER_HEIGHT = 170;                                 //boder高度
    
    //文字标签设置
    int     SWING_INITTOKEN_LABEL_LENGTH     = 250;                          //文字标签长度
    int     SWING_INITTOKEN_LABEL_LENGTH_LONG = 300;
    int     SWING_INITTOKEN_LABEL_HEIGHT      = 20;                          //文字标签高度
    int     SWING_INITTOKEN_INPUT_LENGTH = 100;                              //用户输入长度            
    int     SWING_INITTOKEN_INPUT_HEIGHT = 20;                               //用户的输入的高度
    int     SWING_INITTOKEN_X            = 20;                               //input背景x坐标
    int     SWING_INITTOKEN_Y = 25;                                          //input背景y坐标
    /**
     * The one non-int constant; Color.GRAY is a shared immutable instance.
     */
    Color    SWING_INITTOKEN_SPINNER_FONT_COLOR  =  Color.GRAY;
    
    //参考按钮
    int     SWING_INITTOKEN_BUTTONPANEL_HEIGHT = 100;                        //按钮背景高度
    /**
     * Equals the border height of 170 given above.
     */
    int     SWING_INITTOKEN_BUTTONPANEL_Y = 170;                            //按钮背景坐标

    /**.
     * 输入密码界面大小
     */

    int SWING_GETPWD_X            = 20;								//input 背景x坐标
    int SWING_GETPWD_Y            = 25;								//getpwd背景y坐标
    int SWING_GETPWD_LABEL_LENGTH = 120;							//文字标签长度
    int SWING_GETPWD_LABEL_HEIGHT = 20;								//文字标签高度
    int SWING_GETPWD_INPUT_LENGTH = 170;								//用户输入长度
    int SWING_GETPWD_INPUT_HEIGHT = 20;								//用户输入高度
    int SWING_GETPWD_DIALOG_LENGTH = 350;                            //对话框长度
    int SWING_GETPWD_DIALOG_HEIGHT = 150;
    
     /**.
     * 选取文件大小
     */
    int    SWING_GETFILE_DIALOG_LENGTH = 320;                               //对话框长度
    int    SWING_GETFILE_DIALOG_HEIGHT = 150;                               //对话框高度
    
    int    SWING_GETFILE_LABEL_LENGTH = 180;                                //文字标签长度
    int    SWING_GETFILE_LABEL_HEIGHT = 20;                                 //文字标签高度
    int    SWING_GETFILE_INPUT_LENGTH = 230;                                //用户输入长度
    int    SWING_GETFILE_INPUT_HEIGHT = 20;                                 //用户输入高度
    /**
     * A 40×20 choose button fits beside the 230-wide input.
     */
    int    SWING_GETFILE_CHOOSE_BUTTON_LENGTH =40;
    int    SWING_GETFILE_CHOOSE_BUTTON_HEIGHT =20;
    int   SWING_GETFILE_X       =  20;                                       //getfile背景x坐标
    int   SWING_GETFILE_Y       = 20;                                        //getfile背景y坐标
    
    
    /**.
     * 用户自定义警告框大小
     */
    int SWING_WARNING_DIALOG_LENGTH = 480;
    /**
     * Two buttons of 100 fit inside this width: Cancel at x 30 and OK at x 355, which ends at 455.
     */
    int SWING_WARNING_DIALOG_HEIGHT = 160;
    
      //问号坐标
    int    SWING_WARNING_QUESTION_X = 20;
    int    SWING_WARNING_QUESTION_Y = 10;
    
    
     //warning 背景
    int    SWING_WARNING_LABEL_LENGTH = 440;                                 //warning 背景长度
    int    SWING_WARNING_LABEL_HEIGHT = 10;                                   //warnig背景高度
    
        //标签设置label1
    int    SWING_WARNING_LABEL_FIRST_X = 30;                                   //文字标签label1的x坐标
    int    SWING_WARNING_LABEL_FIRST_Y = 20;                                   //文字标签label1的y坐标
    int    SWING_WARNING_LABEL_FIRST_LEGNTH = 440;                          //文字标签label1的长度
    int    SWING_WARNING_LABEL_FIRST_HEIGHT = 40;                           //文字标签label1的高度
    
         //标签设置label2
    int    SWING_WARNING_LABEL_SECOND_X = 30;
    int    SWING_WARNING_LABEL_SECOND_Y = 50;
    int    SWING_WARNING_LABEL_SECOND_LENGTH = 440;
    int    SWING_WARNING_LABEL_SECOND_HEIGHT = 10;
    
    int    SWING_WARNING_BUTTON_LENGTH = 100;                               //按钮长度
    int    SWING_WARNING_BUTTON_HEIGHT = 20;                                //按钮高度
    
    int    SWING_WARNING_CANCELBUTTON_X = 30;
    /**
     * With a height of 20, both buttons span y 80 to 100, below the second label at y 50.
     */
    int    SWING_WARNING_CANCELBUTTON_Y = 80;
    
    int    SWING_WARNING_OKBUTTON_X =  355;
    int    SWING_WARNING_OKBUTTON_Y =  80;
    
    
}
