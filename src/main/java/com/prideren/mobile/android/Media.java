/*
 * Gives JavaScript access to image and video picking, camera capture, image preview and saving to
 * the gallery, and every entry point answers through a CompletionHandler. The pick and capture
 * calls check their JSON params and register this object and a request code with
 * activityResultProxy. They then open a MediaPicker screen, and the answer arrives later in
 * onActivityResult, which routes it by request code to a process*Result method. Those methods read
 * the handler, justCompress and base64 fields that the launching call set. A second launch made
 * before the first result arrives therefore overwrites the first call's state. The save calls
 * request storage permission through XXPermissions before passing the path to MediaPicker.
 */
package com.prideren.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.prideren.android.utils.EncodeUtils;
import com.prideren.android.utils.FileIOUtils;
import com.prideren.android.utils.FileUtils;
import com.prideren.jsapi.JsApiInterface;
import com.prideren.jsapi.handler.CompletionHandler;
import com.prideren.mediapicker.MediaPicker;
import com.prideren.mediapicker.SaveMediaToGalleryListener;
import com.prideren.mediapicker.bean.ImagePickerResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * handler, activityResultProxy and addDisposable are not declared in this class, so they come from
 * JsApiInterface.
 */
public class Media extends JsApiInterface {

	/**
	 * onActivityResult matches on these codes, so they must stay distinct, and that includes
	 * REQUEST_CODE_PICK_PICTURES declared further down; a duplicate case value would not compile.
	 */
	public static final int REQUEST_CODE_PICTURE = 10002;
	public static final int REQUEST_CODE_VIDEO = 10003;
	public static final int REQUEST_CODE_TAKE_PHOTO = 10006;//拍照选择照片

	/**
	 * chooseImage sets this when sizeType is exactly ["compressed"]; processChooseImageResult then
	 * empties originFiles so only compressed copies are reported.
	 */
	public boolean justCompress = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An unknown request code matches no case, so the result is dropped without calling the
		// handler.
		switch (requestCode) {
			case REQUEST_CODE_PICTURE:
				processChooseImageResult(resultCode, data);
				break;
			case REQUEST_CODE_VIDEO:
				processChooseVideoResult(resultCode, data);
				break;
			case REQUEST_CODE_TAKE_PHOTO:
				processTakePhotoResult(resultCode,data);
				break;
			case REQUEST_CODE_PICK_PICTURES:
				processPickPictureResult(resultCode, data);
				break;
		}
	}

	@JavascriptInterface
	public void chooseImage(JSONObject params, CompletionHandler handler) {
		// The handler is stored on the instance because the reply comes later, through
		// onActivityResult or the camera permission callback.
		this.handler = handler;
		List<String> validSizeTypes = new ArrayList<>();
		validSizeTypes.add("original");
		validSizeTypes.add("compressed");

		List<String> validSourceTypes = new ArrayList<>();
		validSourceTypes.add("album");
		validSourceTypes.add("camera");

		// -1 marks count as not supplied and becomes 9 below; an explicit 0 or negative value,
		// including -1, fails at once.
		int count = -1;
		List<String> sizeTypes = new ArrayList<>();
		List<String> sourceTypes = new ArrayList<>();

		long maxSize = -1;
		boolean album = false;
		boolean takePhoto = false;

		if (params != null) {
			try {
				if (params.has("count")) {
					count = params.getInt("count");
					if (count <= 0) {
						handler.failed("error param");
						return;
					}
				}
			} catch (Throwable e) {
				// Only JSON errors are reported; any other Throwable is swallowed and parsing
				// continues with the defaults.
				if (e instanceof JSONException) {
					handler.failed("error param");
					return;
				}
			}

			if (count == -1) {
				count = 9;
			}

			try {
				if (params.has("sizeType")) {
					JSONArray sizeTypesJson = params.getJSONArray("sizeType");
					int length = sizeTypesJson.length();
					for (int i = 0; i < length; i++) {
						// Every entry must be a known size type, so a single unknown value rejects
						// the whole call.
						if (!validSizeTypes.contains(sizeTypesJson.getString(i))) {
							handler.failed("error param");
							return;
						}
						sizeTypes.add(sizeTypesJson.getString(i));
					}
				}
			} catch (Throwable e) {
				if (e instanceof JSONException) {
					handler.failed("error param");
					return;
				}
			}
			// An absent or empty sizeType array means both original and compressed.
			if (sizeTypes.size() == 0) {
				sizeTypes.clear();
				sizeTypes.add("original");
				sizeTypes.add("compressed");
			}

			try {
				if (params.has("sourceType")) {
					JSONArray sourcetypesJson = params.getJSONArray("sourceType");
					int length = sourcetypesJson.length();
					for (int i = 0; i < length; i++) {
						if (!validSourceTypes.contains(sourcetypesJson.getString(i))) {
							handler.failed("error param");
							return;
						}
						sourceTypes.add(sourcetypesJson.getString(i));
					}
				}
			} catch (Throwable e) {
				if (e instanceof JSONException) {
					handler.failed("error param");
					return;
				}
			}
			// An absent or empty sourceType likewise means both album and camera, so at least one
			// source is present from here on.
			if (sourceTypes.size() == 0) {
				sourceTypes.clear();
				sourceTypes.add("album");
				sourceTypes.add("camera");
			}

			try {
				if (params.has("maxSize")) {
					maxSize = params.getLong("maxSize");
				}else {
					maxSize = -1;
				}
			} catch (Throwable e) {
				if (e instanceof JSONException) {
					handler.failed("error param");
					return;
				}
			}

			// A missing maxSize, or an explicit -1, becomes 10 MB: 10*1024*1024 = 10485760 bytes.
			if (maxSize == -1) {
				maxSize = 10 * 1024 * 1024;
			}

			// Compression is on whenever "compressed" is listed, but justCompress is true only
			// when it is the sole entry: ["compressed"] gives true, ["original","compressed"]
			// gives false.
			boolean compressed = sizeTypes.contains("compressed");
			if (sizeTypes.size() == 1 && compressed) {
				justCompress = true;
			}else {
				justCompress = false;
			}

			// Registration must happen before launching so the proxy can route the result back
			// here under this request code.
			activityResultProxy.setJsApiInterface(this);
			activityResultProxy.setJsRequestCode(REQUEST_CODE_PICTURE);

			// When both sources are allowed, the combined picker opens without a permission prompt
			// here; a camera-only request goes through the runtime permission prompt first.
			if (sourceTypes.contains("album") && sourceTypes.contains("camera")) {
				MediaPicker.getPictureFromCameraAndGallery(activityResultProxy.getActivity(),REQUEST_CODE_PICTURE, count, false, compressed,maxSize);

			}else {
				if (sourceTypes.contains("album")) {
					MediaPicker.getPictureFromGallery(activityResultProxy.getActivity(),REQUEST_CODE_PICTURE, count, false, compressed,maxSize);
					album = true;
				}
				if (sourceTypes.contains("camera")) {
					XXPermissions.with(activityResultProxy.getActivity())
							.permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
							.request(new OnPermission() {

								@Override
								public void hasPermission(List<String> granted, boolean all) {
									// The camera opens only if all three permissions are granted;
									// a partial grant returns without launching the camera and
									// without calling the handler.
									if (!all) {
										return;
									}
									MediaPicker.getPictureFromCamera(activityResultProxy.getActivity(),REQUEST_CODE_PICTURE, compressed);
								}

								@Override
								public void noPermission(List<String> denied, boolean never) {
									handler.failed("no permission");
								}
							});
					// takePhoto is set when the permission request is issued, before any grant
					// arrives, so the check below treats the camera source as handled.
					takePhoto = true;
				}
				if (!album && !takePhoto) {
					handler.failed(1);
				}
			}

		} else {
			// A null params object is rejected outright instead of falling back to the defaults.
			handler.failed("error param");
		}
	}

	@JavascriptInterface
	public void chooseVideo(JSONObject params, CompletionHandler handler) {
		this.handler = handler;
		String sourceType = "album";
		int maxDuration = -1;
		long maxSize = -1;
		if (params != null) {
			try {
				if (params.has("sourceType")) {
					String sourceTypeStr = params.getString("sourceType");
					// An empty sourceType string passes this check and is stored; because it is
					// not "camera", it then takes the album branch.
					if (!TextUtils.isEmpty(sourceTypeStr)&&!TextUtils.equals(sourceTypeStr, "album") && !TextUtils.equals(sourceTypeStr, "camera")) {
						handler.failed("error param");
						return;
					}
					sourceType = sourceTypeStr;
				}
			} catch (Throwable e) {
				if (e instanceof JSONException) {
					handler.failed("error param");
					return;
				}
			}
			try {
				if (params.has("maxDuration")) {
					maxDuration = params.getInt("maxDuration");
				}
			} catch (Throwable e) {
				if (e instanceof JSONException) {
					handler.failed("error param");
					return;
				}
			}
			try {
				if (params.has("maxSize")) {
					maxSize = params.getLong("maxSize");
				}
			} catch (Throwable e) {
				if (e instanceof JSONException) {
					handler.failed("error param");
					return;
				}
			}

			activityResultProxy.setJsApiInterface(this);
			activityResultProxy.setJsRequestCode(REQUEST_CODE_VIDEO);

			// For camera recording the duration defaults to 60 s, is capped at 60 and is passed in
			// milliseconds, so a maxDuration of 90 becomes 60000.
			if (TextUtils.equals("camera", sourceType)) {
				if (maxDuration == -1) {
					maxDuration = 60;
				}
				if (maxDuration > 60) {
					maxDuration = 60;
				}

				MediaPicker.getVideosFromCamera(activityResultProxy.getActivity(),REQUEST_CODE_VIDEO, maxDuration*1000);
			} else {
				// For the album, 60 s and 10485760 bytes apply when neither limit is given. A
				// positive maxSize wins and disables the duration limit with -1L. Otherwise only
				// the duration is passed, so maxDuration 30 becomes 30000 ms.
				if (maxSize < 0 && maxDuration < 0) {
					MediaPicker.getVideosFromGallery(activityResultProxy.getActivity(),REQUEST_CODE_VIDEO, 60 * 1000L, 10485760L);
				} else {
					if (maxSize > 0) {
						MediaPicker.getVideosFromGallery(activityResultProxy.getActivity(),REQUEST_CODE_VIDEO, -1L, maxSize);
					} else {
						MediaPicker.getVideosFromGallery(activityResultProxy.getActivity(),REQUEST_CODE_VIDEO, maxDuration * 1000);
					}
				}
			}
		} else {
			handler.failed("error param");
		}
	}

	@JavascriptInterface
	public void saveImageToPhotoAlbum(JSONObject params, final CompletionHandler handler) {
		this.handler = handler;
		String imgUrl = null;

		try {
			// A null params or a missing url throws here and is reported as "error param".
			imgUrl = params.getString("url");
		} catch (Throwable e) {
			handler.failed("error param");
			e.printStackTrace();
			return;
		}

		if (TextUtils.isEmpty(imgUrl)) {
			handler.failed("5");
		} else {
			// Values that start with http are passed on as remote URLs. Any other value is a local
			// path that must exist, must not be empty and must not be one that
			// FileUtils.isPrivateAppFile reports as private.
			if (!imgUrl.startsWith("http")) {
				File file = new File(imgUrl);
				if (!file.exists()|| file.length()==0) {
					handler.failed("3");
					return;
				}
				if (FileUtils.isPrivateAppFile(activityResultProxy.getActivity(), file)) {
					handler.failed("error param");
					return;
				}
			}

			final String finalImgUrl = imgUrl;
			// The all flag is not checked; with a single permission requested, hasPermission is
			// the grant path.
			XXPermissions.with(activityResultProxy.getActivity())
					.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.request(new OnPermission() {
						@Override
						public void hasPermission(List<String> granted, boolean all) {
							saveImageToGallery(finalImgUrl);
						}

						@Override
						public void noPermission(List<String> denied, boolean never) {
							handler.failed("1");
						}
					});
		}
	}

	/**
	 * This reads the handler field rather than a parameter, so it answers whichever call last
	 * assigned that field. Success sends the thumbPath from the listener, and an error sends the
	 * numeric code as a string.
	 */
	private void saveImageToGallery(String imgUrl) {
		MediaPicker.SavePictureToGallery(activityResultProxy.getActivity(),imgUrl,activityResultProxy.getActivity().getApplication().getPackageName(),new SaveMediaToGalleryListener(){
			@Override
			public void onStart(String path) {

			}

			@Override
			public void onComplete(String path, String thumbPath) {
				handler.success(thumbPath);
			}

			@Override
			public void onError(String pathSource, int errorCode) {
				handler.failed(errorCode+"");
			}
		});
	}

	@JavascriptInterface
	public void previewImage(JSONObject params, CompletionHandler handler) {
		// -1 marks index as absent and becomes 0; an explicit negative value fails.
		int index = -1;

		List<String> urls = new ArrayList<>();

		try {
			if (params.has("index")) {
				index = params.getInt("index");
				if (index < 0) {
					handler.failed("error param");
					return;
				}
			}
		} catch (Throwable e) {
			if (e instanceof JSONException) {
				handler.failed("error param");
				return;
			}
		}

		if (index == -1) {
			index = 0;
		}

		try {
			if (params.has("urls")) {
				JSONArray urlsJSONArray = params.getJSONArray("urls");
				int length = urlsJSONArray.length();
				for (int i = 0; i < length; i++) {
					urls.add(urlsJSONArray.getString(i));
				}
			}
		} catch (Throwable e) {
			if (e instanceof JSONException) {
				handler.failed("error param");
				return;
			}
		}

		// The index must fall inside urls, so three urls allow 0 to 2. With null params both has()
		// calls throw non-JSON exceptions that are swallowed, urls stays empty and the call fails
		// here.
		if (urls.size() == 0|| index>=urls.size()) {
			handler.failed("error param");
		} else {
			MediaPicker.previewImages(activityResultProxy.getActivity(), index, urls, true);
			// Success is reported as soon as the preview is launched, not when it closes.
			handler.success("ok");
		}
	}

	@JavascriptInterface
	public void saveVideoToPhotoAlbum(JSONObject params, final CompletionHandler handler) {
		String videoUrl = null;

		try {
			videoUrl = params.getString("filePath");
		} catch (Throwable e) {
			handler.failed("error param");
			e.printStackTrace();
			return;
		}

		if (TextUtils.isEmpty(videoUrl)) {
			handler.failed("5");
		} else {
			File file = new File(videoUrl);

			// A file shorter than 10 bytes counts as missing and fails with the integer 2, whereas
			// an empty path sends the string "5".
			if (!file.exists() || file.length() < 10) {
				handler.failed(2);
			} else if (FileUtils.isPrivateAppFile(activityResultProxy.getActivity(), file)) {
				handler.failed("error param");
			} else {

				final String finalVideoUrl = videoUrl;
				// The handler is passed down instead of stored, so saveVideoToAlbum answers this
				// call even if another call replaces the field.
				XXPermissions.with(activityResultProxy.getActivity())
						.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						.request(new OnPermission() {

							@Override
							public void hasPermission(List<String> granted, boolean all) {
								saveVideoToAlbum(activityResultProxy.getActivity(), finalVideoUrl, handler);
							}

							@Override
							public void noPermission(List<String> denied, boolean never) {
								handler.failed("1");
							}
						});
			}
		}
	}

	private void saveVideoToAlbum(Context context, String path, final CompletionHandler handler) {
		// On success the handler gets the new gallery path from the listener; on failure it gets
		// the code as text, so 7 becomes "7".
		MediaPicker.saveVideoToPhotoGallery(context, path, new SaveMediaToGalleryListener() {
			@Override
			public void onStart(String path) {

			}

			@Override
			public void onComplete(String path, String newPath) {
				handler.success(newPath);
			}

			@Override
			public void onError(String path, int code) {
				handler.failed(code + "");
			}
		});
	}

	@JavascriptInterface
	public void takePhoto(JSONObject params,CompletionHandler handler){
		// Registration comes before launching, and the photo is always compressed (true);
		// processTakePhotoResult reads base64 to decide whether to reply with a path or encoded
		// data.
		activityResultProxy.setJsApiInterface(this);
		activityResultProxy.setJsRequestCode(REQUEST_CODE_TAKE_PHOTO);
		this.handler = handler;
		base64 = 0;
		// A missing or non-numeric base64 key leaves the flag at 0, so a path is returned.
		try {
			base64 = params.getInt("base64");
		}catch (Throwable throwable){

		}

		MediaPicker.getPictureFromCamera(activityResultProxy.getActivity(),REQUEST_CODE_TAKE_PHOTO,true);
	}

	@JavascriptInterface
	public void pickPictures(JSONObject params,CompletionHandler handler){
		activityResultProxy.setJsApiInterface(this);
		activityResultProxy.setJsRequestCode(REQUEST_CODE_PICK_PICTURES);
		this.handler = handler;
		base64 = 0;
		int limit = 1;
		// limit defaults to 1 and values below 1 are raised to 1. needBase64 values below 1 become
		// 0, so any positive value switches on base64 replies.
		try {
			limit = params.getInt("limit");
			if (limit<1){
				limit = 1;
			}
		}catch (Exception e){
		}
		try {
			base64 = params.getInt("needBase64");
			if (base64<1){
				base64 = 0;
			}
		}catch (Exception e){
		}

		// The gallery opens with compression on and a fixed 10 MB size cap, and the result comes
		// back under REQUEST_CODE_PICK_PICTURES.
		MediaPicker.getPictureFromGallery(activityResultProxy.getActivity(), REQUEST_CODE_PICK_PICTURES, limit, false, true,10 * 1024 * 1024);
	}

	/**
	 * Although it is declared after use, this is a compile-time constant, so the switch above can
	 * still use it as a case label.
	 */
	public static final int REQUEST_CODE_PICK_PICTURES = 10007;//多图选择

	/**
	 * Non-zero when picked images are returned as base64 instead of paths.
	 */
	public int base64;

	// result code 1004: media returned, 0: cancelled
	private void processTakePhotoResult(int resultCode,Intent data){
		if (resultCode == MediaPicker.RESULT_CODE_ITEMS) {
			if (data != null) {
				ImagePickerResult result = (ImagePickerResult) data.getSerializableExtra("extra_result_media_items");

				// Only the first compressed file is reported. The reply is a one-element list plus
				// a map whose "suffix" list holds its extension, so type "image/jpeg" gives
				// ["jpeg"].
				if (result.compressFiles != null && result.compressFiles.size() >= 1) {
					HashMap<String, String> fileMap = result.compressFiles.get(0);

					String path = fileMap.get("path");
					String type = fileMap.get("type");
					HashMap<String,Object> map = new HashMap<>();
					String suffixFromMimeType = getSuffixFromMimeType(type);
					List<String> suffix = new ArrayList<>();
					suffix.add(suffixFromMimeType);
					map.put("suffix",suffix);
					if (base64==0) {
						List<String> paths = new ArrayList<>();
						paths.add(path);
						handler.success(paths,map);
					}else {
						// Reading and base64 encoding run on the io scheduler, and the reply is
						// delivered on the main thread; the subscription is registered through
						// addDisposable. Any read or encode error becomes failed("failed").
						addDisposable(Observable.create(new ObservableOnSubscribe<String>() {
							@Override
							public void subscribe(ObservableEmitter<String> emitter) throws Exception {
								try {
									String base64Encode2String = EncodeUtils.base64Encode2String(FileIOUtils.readFile2BytesByStream(path));
									emitter.onNext(base64Encode2String);
									emitter.onComplete();
								}catch (Throwable e){
									emitter.onError(e);
								}
							}
						}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
							@Override
							public void accept(String s) throws Exception {
								List<String> paths = new ArrayList<>();
								paths.add(s);
								handler.success(paths,map);
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								handler.failed("failed");
							}
						}));
					}
				}
			}
		}else if (resultCode == Activity.RESULT_CANCELED) {
			// Cancellation replies with the integer 1. Other result codes, or a result without
			// data or without compressed files, get no reply from this method.
			handler.failed(1);
		}
	}

	private void processPickPictureResult(int resultCode,Intent data){
		if (resultCode == MediaPicker.RESULT_CODE_ITEMS) { // get media paths
			if (data != null) {
				ImagePickerResult result = (ImagePickerResult) data.getSerializableExtra("extra_result_media_items");

				if (result.compressFiles != null && result.compressFiles.size() >= 1) {
					List<String> suffixs = new ArrayList<>();
					List<String> paths = new ArrayList<>();
					// paths and suffixs are filled in the same order, so entry i of the suffix
					// list belongs to path i.
					for (HashMap<String, String> file : result.compressFiles) {
						paths.add(file.get("path"));
						suffixs.add(getSuffixFromMimeType(file.get("type")));
					}
					HashMap<String,Object> suffixsMap = new HashMap<>();
					suffixsMap.put("suffix",suffixs);
					if (base64==0) {
						handler.success(paths, suffixsMap);
					}else {
						// All files are encoded in one background pass; if any single file fails,
						// the whole request fails with "failed" and no partial list is sent.
						addDisposable(Observable.create(new ObservableOnSubscribe<ArrayList<String>>() {
							@Override
							public void subscribe(ObservableEmitter<ArrayList<String>> emitter) throws Exception {
								try {
									ArrayList<String> list = new ArrayList<>();
									for (String path : paths) {
										list.add(EncodeUtils.base64Encode2String(FileIOUtils.readFile2BytesByStream(path)));
									}
									emitter.onNext(list);
									emitter.onComplete();
								}catch (Throwable e){
									emitter.onError(e);
								}
							}
						}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ArrayList<String>>() {
							@Override
							public void accept(ArrayList<String> s) throws Exception {
								handler.success(s,suffixsMap);
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								handler.failed("failed");
							}
						}));
					}
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) { //cancelled
			handler.failed(1);
		}
	}

	/**
	 * Returns the text after the last slash, so "image/png", with its slash at 5, gives "png".
	 * With no slash ("jpeg"), or a slash only at position 0 ("/png"), the whole string is returned
	 * unchanged.
	 */
	private String getSuffixFromMimeType(String mimetype) {
		int pos = mimetype.lastIndexOf("/");
		if (pos == -1) {
			pos = 0;
		}
		String suffix;
		if (pos == 0) {
			suffix = mimetype;
		} else
			suffix = mimetype.substring(pos + 1);

		return suffix;
	}

	private void processChooseVideoResult(int resultCode, Intent data) {
		if (resultCode == MediaPicker.RESULT_CODE_ITEMS) { // get media paths
			// Only the first video map is returned. Its firstFramePath is rewritten in place to a
			// file URI, or to "" when it is null or empty.
			ArrayList<HashMap<String, Object>> videos = (ArrayList<HashMap<String, Object>>) data.getSerializableExtra("extra_result_video_items");
			if (videos != null && videos.size() >= 1) {
				HashMap<String, Object> stringObjectHashMap = videos.get(0);
				String firstFramePath = (String) stringObjectHashMap.get("firstFramePath");
				if (TextUtils.isEmpty(firstFramePath)){
					stringObjectHashMap.put("firstFramePath","");
				}else {
					if (!firstFramePath.contains("file://")){
						firstFramePath = (firstFramePath.startsWith("/")?"file://":"file:///") + firstFramePath;
					}
					stringObjectHashMap.put("firstFramePath",firstFramePath);
				}
				handler.success(videos.get(0));
			}
		} else if (resultCode == Activity.RESULT_CANCELED) { //cancelled
			handler.failed(1);
		}
	}

	private void processChooseImageResult(int resultCode, Intent data) {
		if (resultCode == MediaPicker.RESULT_CODE_ITEMS) { // get media paths
			if (data != null) {
				ImagePickerResult result = (ImagePickerResult) data.getSerializableExtra("extra_result_media_items");
				// Compressed and original paths are rewritten to file URIs in the same way as
				// video frame paths; the result object is changed in place and sent whole.
				if (result.compressFiles != null && result.compressFiles.size() >= 1){
					for (HashMap<String, String> compressFile : result.compressFiles) {
						String path = compressFile.get("path");
						if (!path.contains("file://")){
							path = (path.startsWith("/")?"file://":"file:///") + path;
						}
						compressFile.put("path",path);
					}
				}
				// Swapping in an empty list means a compress-only request reports no originals,
				// and the loop below then has nothing to rewrite.
				if (justCompress){
					result.originFiles = new ArrayList<>();
				}
				if (result.originFiles != null && result.originFiles.size() >= 1){
					for (HashMap<String, String> originFile : result.originFiles) {
						String path = originFile.get("path");
						if (!path.contains("file://")){
							path = (path.startsWith("/")?"file://":"file:///") + path;
						}
						originFile.put("path",path);
					}
				}
				handler.success(result);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) { //cancelled
			// Cancellation replies with the integer 1, as in the other result handlers.
			handler.failed(1);
		}
	}

}
