package sbm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sbmクラス
 * 
 * 区間検出を行います。
 * 
 * 使い方、例：
 *   1. コンストラクタを呼び出して、モデルファイルのパスやMF処理をするかしないかのフラグを設定します。
 *   2. {@link #open()} を呼び出します。
 *   3. setOnSbmDetectListener でリスナを登録します。
 *   4. {@link #detect(short[])} を呼び出して、音声を渡します。
 *   5. 音声終了を受け取った後、 {@link #close()} を呼び出します。
 * 
 */
public class Sbm {

	static {
		// Loaded once when the class is initialized; every native method below needs it.
		System.loadLibrary("sbm");
	}

	private static final String TAG = "SBM"; // ログ表示時に使うタグ
	private long nativeId; // sbmJNIのバインドオブジェクトへのポインタ
	private int sbmMode; // 区間検出モード
	private String modelFile; // モデルファイルのパス
	private boolean noiseReductionFlag; // フロント処理(MF)を行うか否か
	private int samplesPerRead; // 一度に読み取るサンプル数
	private int totalReadBytes; // 音声検出開始点より続けて読み取ったデータの長さ(バイト数)
	private short[] readBuffer; // 区間検出バッファ

	/**
	 * 区間検出のステータス
	 */
	private int mState = 0;
	private static final int STATE_INITIALIZED = 1; // 初期化が成功
	private static final int STATE_START_DETECTED = 2; // 音声開始を確認した
	private static final int STATE_END_DETECTED = 3; // 音声終了を確認した
	private static final int STATE_FINISHED = 4; // 処理完了（close済み）

	/**
	 * 
	 * SBMクラス生成用
	 * 
	 */
	public static Sbm createInstance(String sbmModel, int sbmMode, boolean noiseReduction, int samplesPerRead) throws Exception {
		android.util.Log.d(TAG, "createInstance()");
		// Only constructs the object; open() is still needed before detect().
		return new Sbm(sbmModel, sbmMode, noiseReduction, samplesPerRead);
	}
	
	/**
	 * コンストラクタ
	 * @param inputModelFile モデルファイルのパス
	 * @param inputMode 区間検出モード
	 * @param inputNoiseReduction フロント処理(ノイズリダクション)を行うか否か
	 * @param inputSamplesPerRead 一度に読み取るサンプル数
	 */
	public Sbm(String inputModelFile, int inputMode, boolean inputNoiseReduction, int inputSamplesPerRead) {
		modelFile = inputModelFile;
		sbmMode = inputMode;
		noiseReductionFlag = inputNoiseReduction;
		samplesPerRead = inputSamplesPerRead;
		// Zero means no native instance. open() and EndSBM() rely on this value.
		nativeId = 0;
		totalReadBytes = 0;
	}
	
	/**
	 * Kept after open() and handed to the native side with its length.
	 */
	private byte modelData[];

	private OnSbmDetectListener mListener;

	/**
	 * 区間検出のステータス変化を受け取るリスナ
	 */
	public interface OnSbmDetectListener {

		/*
		 * 区間検出の始点を検知した場合に呼ばれる。
		 * 直後に音声データも呼ばれるので、十分な処理時間を確保するために、早めにリターンする。
		 */
		public void onDetectStartPoint();

		/*
		 * 区間検出の終点を検知した場合に呼ばれる。
		 * 始点以後の音声データの合計の長さを受け取る。(バイトサイズ)
		 *   totalBytes: 始点以後取得した音声データの合計サイズ
		 */
		public void onDetectEndPoint(int totalBytes);
		
		/*
		 * 短い時間ごとに呼ばれる。
		 * 区間検出中はずっと呼ばれる。音声検出が開始され、まだ検出が終了していない場合、ここから前方へ音声を送信する。
		 *   data: 短い時間の音声データ
		 */
		public void onDetectAudioData(short[] data);
		
	}
	
	/**
	 * 音声を読み取るリスナを設定します
	 * @param listener OnSbmDetectListener のインスタンス
	 */
	public void setOnSbmDetectListener(OnSbmDetectListener listener) {
		mListener = listener;
	}

	
	/**
	 * 区間検出処理を開始します。
	 * モデルファイルを読み込み、区間検出を開始します。
	 * @throws Exception 各種エラー
	 */
	public void open() throws Exception {

		// A nonzero nativeId means a native instance is live; close() must run before open()
		// again.
		if (nativeId != 0) {
			throw new Exception("既に区間検出を開始しています。");
		}

		// SBMライブラリのインスタンスの生成
		this.BeginSBM();
		
		File fpModel = new File(modelFile);
		if(!fpModel.exists()) {
			// Frees the instance made by BeginSBM and clears nativeId, so a later open() is not
			// refused by the nonzero check.
			this.close();
			throw new Exception("モデルファイル " + modelFile + " が存在しません。");
		}
		
		// The whole model is read into memory, sized from the file length.
		int modelLen = (int)fpModel.length();
		modelData = new byte[modelLen];

		FileInputStream stModel = null;
		
		try {
			// モデルファイルのオープン
			stModel = new FileInputStream(modelFile);

			int resModelLen = stModel.read(modelData);
			// A single read must fill the whole buffer; a short read counts as failure and the
			// native instance is freed.
			if(resModelLen != modelLen ) {
				stModel.close();
				stModel = null;
				this.close();
				throw new Exception("モデルファイル " + modelFile + " の読み込みに失敗しました。");
			}
		} catch (IOException e) {
			// オープンや読み込みのエラーでも、ストリームとインスタンスを解放する
			if (stModel != null) {
				stModel.close();
			}
			this.close();
			throw e;
		}
		stModel.close();
		stModel = null;

		// 音声モードを指定
		this.SetSBMMode(sbmMode, modelData, modelLen);
		
		// フロント処理(ノイズリダクション)が必要なら、パラメータを変える
		if (noiseReductionFlag == false) {
			// Both branches set the same two keys, so each gets an explicit value whatever the
			// flag.
			this.setStringParameter("VAD:Output", "OBS_WAV");
			this.setRealParameter("GMMW:NScale", 1.0);
		} else {
			this.setStringParameter("VAD:Output", "MMSE_WAV");
			this.setRealParameter("GMMW:NScale", 0.2);
		}

		// Runs after the mode and parameters are set, so the log shows the final configuration. It
		// only logs.
		checkVariable(true);

		// 読み取り用バッファを作成
		readBuffer = new short[samplesPerRead];
		// 始点以後の読み取りバイト数を、この区間検出のために0から数える
		totalReadBytes = 0;
		
		// Reached only when every step succeeded. An exception above leaves mState unchanged, or
		// STATE_FINISHED where close() freed the instance.
		mState = STATE_INITIALIZED;
	}
	
	/**
	 * 区間検出を閉じます。
	 */
	public void close() {
		// Repeated calls only log after the first one.
		this.EndSBM();
	}
	
	/**
	 * 音声データを送り、区間検出処理を行います。
	 * リスナーの onDetectStartPoint, onDetectAudioData, onDetectEndPoint などを呼びます。
	 * @param audioData 音声データ。 ex. AudioRecord#read() で読み取った内容
	 * @throws Exception 各種エラー
	 */
	public void detect(short[] audioData) throws Exception {
		// After the end point or close(), audio is dropped until open() sets STATE_INITIALIZED
		// again.
		if (mState == STATE_END_DETECTED || mState == STATE_FINISHED) {
			android.util.Log.d(TAG, "invalid status: " + mState);
			return;
		}
		// Null input is ignored without changing state or calling native code.
		if (audioData == null) {
			return;
		}

		// 音声を渡す
		int len = audioData.length * 2;

		// 渡し
		int ret = this.DetectSBM(audioData, len);
		// The error number and text are read right after the failing call and go into the
		// exception.
		if (ret != 0) {
			String errMsg = String.format("DetectSBM ErrId = %d, %s",
					this.GetSBMLastError(), this.GetSBMLastErrorMessage());
			throw new Exception("区間検出に失敗しました。 " + errMsg);
		}

		// Drains all output for the audio just passed. The loop ends when nothing more is ready
		// (0) or at the end point (-1), and throws on -2.
		while (true) {
			// Sizes passed to the native side are in bytes: 2 per short, as with audioData.length
			// * 2 above. For example, 160 samples are 320 bytes, and a positive res is also a byte
			// count.
			int res = this.ReadSBM(readBuffer, samplesPerRead * 2);
			if (res > 0) {
				// open() sets totalReadBytes to zero, so the start point is reported once per
				// open(), on the first positive read.
				if (totalReadBytes == 0) {
					// 音声開始点を取得したことを知らせる。
					mListener.onDetectStartPoint();
				}
				// Byte total since the start point; it is reported in onDetectEndPoint.
				totalReadBytes += res;

				short[] data = new short[samplesPerRead];
				// res is in bytes, so res / 2 is the sample count. A new array goes to each
				// callback, so the listener may keep it while readBuffer is reused. data is always
				// samplesPerRead long, and after a short read its tail stays zero.
				System.arraycopy(readBuffer, 0, data, 0, res / 2);
				// Set again on every positive read, so the state stays START_DETECTED until -1
				// arrives.
				mState = STATE_START_DETECTED;
				mListener.onDetectAudioData(data);

			} else if (res == 0) {
				// まだ何も検出されていない
				break;
			} else if (res == -1) {
				// セグメンテーションが終了している。（音声末端検出）
				android.util.Log.d(TAG, "SBM END Speech.");
				// 以後、新たに open() を呼び出すまで
				// detect() の引数に渡された音声データは無視される。
				mState = STATE_END_DETECTED;
				// 音声終了点を取得したことを知らせる。
				mListener.onDetectEndPoint(totalReadBytes);
				// No further reads after the end point; onDetectEndPoint is called once for it.
				break;
			} else if (res == -2) {
				// エラーが起きている
				String errMsg = String
						.format("ReadSBM ErrId = %d, %s", this.GetSBMLastError(), this.GetSBMLastErrorMessage());
				android.util.Log.d(TAG, errMsg);
				// The message is logged before throwing; the state is left as it was.
				throw new Exception("区間検出に失敗しました。 " + errMsg);
			}
		}
			
	}

	/**
	 * SBMライブラリのインスタンス生成
	 */
	public void BeginSBM() {
		android.util.Log.d(TAG, "BeginSBM()");

		// Overwrites nativeId; open() checks it is zero before getting here.
		nativeId = this.beginSBM();
	}

	/**
	 * SBMライブラリのモード設定
	 * 
	 * 
	 * @param mode 音声検出モード
	 * @param model SBMモデルデータ
	 * @param size SBMモデルデータサイズ
	 */
	public void SetSBMMode(int mode, byte[] model, int size) {
		android.util.Log.d(TAG, "SetSBMMode() mode: " + mode);
		this.setSBMMode(nativeId, mode, model, size);
	}
	
	/**
	 * SBMライブラリの音声検出処理
	 * 
	 * 
	 * @return 0 = 正常 0以外 = 異常
	 */
	public int DetectSBM(short[] buff, int size) {
		return this.detectSBM(nativeId, buff, size);
	}

	/**
	 * SBMライブラリの音声検出結果読込 
	 * 
	 * 
	 * @param buff 音声データ
	 * @param size 音声サイズ
	 * @return 正数 = 読み取ったサイズ 0 = 音声未検出 -1 = セグメンテーション終了 -2 = エラー
	 */
	public int ReadSBM(short[] buff, int size) {
		return this.readSBM(nativeId, buff, size);
	}

	/**
	 * SBMライブラリのインスタンス破棄
	 */
	public void EndSBM() {
		android.util.Log.d(TAG, "EndSBM()");

		long id;
		// nativeId is read and cleared under the lock, so only one caller gets a nonzero id and
		// frees the native instance. Later calls see zero, log and return.
		synchronized (this) {
			id = nativeId;
			if (nativeId == 0) {
				android.util.Log.d(TAG, "nativeId is zero!!");
				return;
			}
			nativeId = 0;
			// From here detect() returns early, without reaching the native side with a cleared
			// id.
			mState = STATE_FINISHED;
		}
		// Freed outside the lock, through the local copy, after nativeId is already zero.
		this.endSBM(id);
	}

	/**
	 * SBMライブラリのセグメンテーション状態を初期化
	 */
	public void ResetSBM() {
		android.util.Log.d(TAG, "ResetSBM()");
		this.resetSBM(nativeId);
	}

	/**
	 * SBMライブラリの音声検出中断
	 */
	public void StopSBM() {
		android.util.Log.d(TAG, "StopSBM()");
		this.stopSBM(nativeId);
	}

	/**
	 * SBM用の環境変数を設定します。
	 * 
	 * @param name
	 *            環境変数名
	 * @param value
	 *            設定値
	 * @return 環境変数の値
	 */
	public int SetSBMVariavle(String name, int value) {
		android.util.Log.d(TAG, "setSBMVariavle : " + name + " " + value);
		return this.setSBMVariavle(nativeId, name, value);
	}

	/**
	 * SBM用の環境変数を取得します。
	 * 
	 * 
	 * @param name
	 *            環境変数名
	 * @return 環境変数の値
	 */
	public int GetSBMVariable(String name) {
		return getSBMVariable(nativeId, name);
	}

	/**
	 * VAD設定 文字列
	 * @param name 環境変数名
	 * @param value 設定値(文字列)
	 */
	public void setStringParameter(String name, String value) {
		android.util.Log.d(TAG, "setStringParameter : " + name + " " + value);
		this.SetStringParameter(nativeId, name, value);
	}
	
	/**
	 * VAD設定
	 * @param name 環境変数名
	 * @param value 設定値
	 * @param len 設定値データ長
	 */
	public void setPointerParameter(String name, byte[] value, int len) {
		android.util.Log.d(TAG, "setPointerParameter : " + name + ", size : " + len);
		this.SetPointerParameter(nativeId, name, value, len);
	}
	
	/**
	 * VAD設定
	 * @param name 環境変数名
	 * @param value 設定値(整数値)
	 */
	public void setIntParameter(String name, int value) {
		android.util.Log.d(TAG, "setIntParameter : " + name + " " + value);
		this.SetIntParameter(nativeId, name, value);
	}
	
	/**
	 * VAD設定
	 * @param name 環境変数名
	 * @param value 設定値(実数値)
	 */
	public void setRealParameter(String name, double value) {
		android.util.Log.d(TAG, "setRealParameter : " + name + " " + value);
		this.SetRealParameter(nativeId, name, value);
	}
	
	/**
	 * VAD設定
	 * @param name 環境変数名
	 * @return 設定値(文字列)
	 */
	public String getStringParameter(String name) {
		return GetVADVariableStr(nativeId, name);
	}

	/**
	 * VAD設定
	 * @param name 環境変数名
	 * @return 設定値(整数値)
	 */
	public int getIntParameter(String name) {
		return GetVADVariableInt(nativeId, name);
	}

	/**
	 * VAD設定
	 * @param name 環境変数名
	 * @return 設定値(実数値)
	 */
	public double getRealParameter(String name) {
		return GetVADVariableReal(nativeId, name);
	}
	
	/**
	 * ライブラリ共通最終エラー番号取得
	 * @return ライブラリ共通最終エラー番号
	 */
	public int getLastError()
	{
		return GetLastError();
	}

	/**
	 * ライブラリ共通最終エラー文字列取得
	 * @return ライブラリ共通最終エラー文字列
	 */
	public String getLastErrorMessage()
	{
		return GetLastErrorMessage();
	}

	/**
	 * SBM最終エラー番号取得
	 * 
	 * 
	 * @return SBM最終エラー番号
	 */
	public int GetSBMLastError() {
		return getSBMLastError(nativeId);
	}

	/**
	 * SBM最終エラー文字列取得
	 * 
	 * 
	 * @return SBM最終エラー文字列
	 */
	public String GetSBMLastErrorMessage() {
		return getSBMLastErrorMessage(nativeId);
	}

	/**
	 * 設定値をログに出力するメソッド
	 * @param bLog ログ出力するときtrue
	 */
	private void checkVariable(boolean bLog)
	{
		if (bLog) {
			android.util.Log
					.d(TAG, "環境変数値");
			android.util.Log.d(TAG, String.format("SBM:HeadMargin = %d",
					GetSBMVariable("SBM:HeadMargin")));
			android.util.Log.d(TAG, String.format("SBM:TailMargin = %d",
					GetSBMVariable("SBM:TailMargin")));
			android.util.Log.d(TAG, String.format("SBM:MaxGap = %d",
					GetSBMVariable("SBM:MaxGap")));
			android.util.Log.d(TAG, String.format("SBM:Majority = %d",
					GetSBMVariable("SBM:Majority")));
			android.util.Log.d(TAG, String.format("SBM:MajorityFrames = %d",
					GetSBMVariable("SBM:MajorityFrames")));
			android.util.Log.d(TAG, String.format("SBM:MajorityVotes = %d",
					GetSBMVariable("SBM:MajorityVotes")));
			android.util.Log.d(TAG, String.format("SBM:MajorityFrames_Pause = %d",
					GetSBMVariable("SBM:MajorityFrames_Pause")));
			android.util.Log.d(TAG, String.format("SBM:MajorityVotes_Pause = %d",
					GetSBMVariable("SBM:MajorityVotes_Pause")));
			android.util.Log.d(TAG, String.format("SBM:StartFromBeginning = %d",
					GetSBMVariable("SBM:StartFromBeginning")));

			android.util.Log.d(TAG, String.format("FE:SampFreq = %f",
					getRealParameter("FE:SampFreq")));
			android.util.Log.d(TAG, String.format("FE:FramePts = %d",
					getIntParameter("FE:FramePts")));
			android.util.Log.d(TAG, String.format("FE:ShiftPts = %d",
					getIntParameter("FE:ShiftPts")));
			android.util.Log.d(TAG, String.format("FE:PreEmp = %f",
					getRealParameter("FE:PreEmp")));
			android.util.Log.d(TAG, String.format("FE:NumChan = %d",
					getIntParameter("FE:NumChan")));
			android.util.Log.d(TAG, String.format("FE:NumFFT = %d",
					getIntParameter("FE:NumFFT")));
			android.util.Log.d(TAG, String.format("FE:NumFB = %d",
					getIntParameter("FE:NumFB")));

			android.util.Log.d(TAG, String.format("PKF:InitFrame = %d",
					getIntParameter("PKF:InitFrame")));
			android.util.Log.d(TAG, String.format("PKF:DrvVar = %f",
					getRealParameter("PKF:DrvVar")));
			android.util.Log.d(TAG, String.format("PKF:CumR = %f",
					getRealParameter("PKF:CumR")));
			android.util.Log.d(TAG, String.format("VAD:ProbN2S = %f",
					getRealParameter("VAD:ProbN2S")));
			android.util.Log.d(TAG, String.format("VAD:ProbS2N = %f",
					getRealParameter("VAD:ProbS2N")));
			android.util.Log.d(TAG, String.format("VAD:Threshold = %f",
					getRealParameter("VAD:Threshold")));
			android.util.Log.d(TAG, String.format("VAD:FilLen = %d",
					getIntParameter("VAD:FilLen")));
			android.util.Log.d(TAG, String.format("VAD:MaxSDuration = %d",
					getIntParameter("VAD:MaxSDuration")));
			android.util.Log.d(TAG, String.format("VAD:MaxNDuration = %d",
					getIntParameter("VAD:MaxNDuration")));
			android.util.Log.d(TAG, String.format("VAD:MaxGap = %d",
					getIntParameter("VAD:MaxGap")));
			android.util.Log.d(TAG, String.format("VAD:Output = %s",
					getStringParameter("VAD:Output")));

			android.util.Log.d(TAG, String.format("GMMW:NScale = %f",
					getRealParameter("GMMW:NScale")));
			android.util.Log.d(TAG, String.format("GMMW:Forget = %f",
					getRealParameter("GMMW:Forget")));

			android.util.Log.d(TAG, String.format("SBM:VADUnit = %d",
					this.GetSBMVariable("SBM:VADUnit")));

			// 変数から、内部バッファの長さを求める
			int iSBM_HeadMargin = GetSBMVariable("SBM:HeadMargin");
			int iSBM_MaxGap = GetSBMVariable("SBM:MaxGap");
			int iSBM_Majority = GetSBMVariable("SBM:Majority");
			int iFE_ShiftPts = getIntParameter("FE:ShiftPts");
			int iVAD_MaxSDuration = getIntParameter("VAD:MaxSDuration");
			int iSBM_VADUnit = GetSBMVariable("SBM:VADUnit");
			// Only logged, never used. Example: ShiftPts 160, HeadMargin 30, MaxGap 20, VADUnit 10
			// and Majority 1 (so no MaxSDuration term) give 2 * 160 * (30 + 20 + 10 + 0) = 19200.
			android.util.Log.d(
					TAG,
					String.format("内部バッファ長 = %d (Samples)",
							(2
									* iFE_ShiftPts
									* (iSBM_HeadMargin
											+ iSBM_MaxGap
											+ iSBM_VADUnit
											+ ((iSBM_Majority == 1) ? 0
													: iVAD_MaxSDuration)))));
		}
	}

	/**
	 * SBMライブラリのインスタンス生成
	 * 
	 * 
	 * @return インスタンス
	 */
	private native long beginSBM();

	/**
	 * SBMライブラリのモード設定
	 * 
	 * 
	 * @param id SBMライブラリのインスタンス
	 * @param mode 音声検出モード
	 * @param model SBMモデルデータ
	 * @param size SBMモデルデータサイズ
	 */
	private native void setSBMMode(long id, int mode, byte[] model, int size);
	
	/**
	 * SBMライブラリの音声検出処理
	 * 
	 * 
	 * @param id SBMライブラリのインスタンス
	 * @param buff 音声データ
	 * @param size 音声サイズ
	 * @return 0 = 正常 0以外 = 異常
	 */
	private native int detectSBM(long id, short[] buff, int size);

	/**
	 * SBMライブラリの音声検出結果読込 
	 * 
	 * 
	 * @param id SBMライブラリのインスタンス
	 * @param buff 音声データ
	 * @param size 音声サイズ
	 * @return 正数 = 読み取ったサイズ 0 = 音声未検出 -1 = セグメンテーション終了 -2 = エラー
	 */
	private native int readSBM(long id, short[] buff, int size);

	/**
	 * SBMライブラリのインスタンス破棄
	 * 
	 * 
	 * @param id SBMライブラリのインスタンス
	 */
	private native void endSBM(long id);

	/**
	 * SBMライブラリのセグメンテーション状態を初期化
	 * 
	 * 
	 * @param id SBMライブラリのインスタンス
	 */
	private native void resetSBM(long id);

	/**
	 * SBMライブラリの音声検出中断
	 * 
	 * 
	 * @param id SBMライブラリのインスタンス
	 */
	private native void stopSBM(long id);

	/**
	 * SBM用の環境変数を設定します。
	 * 
	 * @param id
	 *            SBMライブラリのインスタンス
	 * @param name
	 *            環境変数名
	 * @param value
	 *            設定値
	 * @return 環境変数の値
	 */
	private native int setSBMVariavle(long id, String name, int value);

	/**
	 * SBM用の環境変数を取得します。
	 * 
	 * 
	 * @param id
	 *            SBMライブラリのインスタンス
	 * @param name
	 *            環境変数名
	 * @return 環境変数の値
	 */
	private native int getSBMVariable(long id, String name);

	/**
	 * SBM用の環境変数を設定します。
	 * @param id SBMライブラリのインスタンス
	 * @param name 環境変数名
	 * @param value 設定値
	 * @param size 設定値データ長
	 */
	private native void SetPointerParameter(long id, String name, byte[] value, int size);
	
	/**
	 * VAD設定(文字列)
	 * 
	 * @param id SBMライブラリのインスタンス
	 * @param name 環境変数名
	 * @param value 設定値(文字列)
	 */
	private native void SetStringParameter(long id, String name, String value);

	/**
	 * VAD設定(整数値)
	 * @param id SBMライブラリのインスタンス
	 * @param name 環境変数名
	 * @param value 設定値(整数値)
	 */
	private native void SetIntParameter(long id, String name, int value);
	
	/**
	 * VAD設定(実数値)
	 * @param id SBMライブラリのインスタンス
	 * @param name 環境変数名
	 * @param value 設定値(実数値)
	 */
	private native void SetRealParameter(long id, String name, double value);

	/**
	 * VAD設定(整数値)
	 * @param id SBMライブラリのインスタンス
	 * @param name 環境変数名
	 * @return 設定値(整数値)
	 */
	private native int GetVADVariableInt(long id, String name);

	/**
	 * VAD設定(実数値)
	 * @param id SBMライブラリのインスタンス
	 * @param name 環境変数名
	 * @return 設定値(実数値)
	 */
	private native double GetVADVariableReal(long id, String name);

	/**
	 * VAD設定(文字列)
	 * @param id SBMライブラリのインスタンス
	 * @param name 環境変数名
	 * @return 設定値(文字列)
	 */
	private native String GetVADVariableStr(long id, String name);

	/**
	 * ライブラリ共通最終エラー番号取得
	 * @return ライブラリ共通最終エラー番号
	 */
	private native int GetLastError();

	/**
	 * ライブラリ共通最終エラー文字列取得
	 * @return ライブラリ共通最終エラー文字列
	 */
	private native String GetLastErrorMessage();

	/**
	 * SBM最終エラー番号取得
	 * 
	 * 
	 * @param id SBMライブラリのインスタンス
	 * @return SBM最終エラー番号
	 */
	private native int getSBMLastError(long id);

	/**
	 * SBM最終エラー文字列取得
	 * 
	 * 
	 * @param id SBMライブラリのインスタンス
	 * @return SBM最終エラー文字列
	 */
	private native String getSBMLastErrorMessage(long id);

}
