/*
 * Holds the settings for one multimodal dialog request as nullable sections (upstream audio,
 * downstream audio, client info, business params, custom input, images), each built with its own
 * builder and assembled by the outer Builder. The outer fields stay mutable, and getParameters,
 * getInputs and getParametersAsJson read them fresh on every call, so a change after build shows
 * up in the next output. getParameters turns the sections into nested maps with snake_case keys,
 * leaving out null sections and most null fields. getParametersAsJson then converts that map tree
 * into org.json objects, using reflection for values it does not recognise. getInputs builds a
 * separate flat map from customInput alone, and clearParameters resets every section to null.
 */
package com.velriria.multimodal_dialog.data.request

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

/**
 * Multimodal interaction request parameters
 *
 */
class MultiModalRequestParam {

	/**
	 * A null section produces no "upstream" key at all in getParameters. The same holds for every
	 * other nullable section field.
	 */
	var upStream: UpStream? = null
	var downStream: DownStream? = null
	var clientInfo: ClientInfo? = null

	/**
	 * DialogAttributes has no fields, so a non-null value only adds an empty "dialog_attributes"
	 * object.
	 */
	var dialogAttributes: DialogAttributes? = null
	var bizParams: BizParams? = null
	/**
	 * Only getInputs reads this section; getParameters ignores it.
	 */
	var customInput: CustomInput? = null
	/**
	 * Stored under "images" unchanged; the JSON path converts each element recursively.
	 */
	var images: List<Any>? = null

	/**
	 * upstream input
	 */
	data class UpStream(
		val type: String = "AudioOnly",
		var mode: String? = null,
		val audioFormat: String = "pcm",
		var vocabularyId: String? = null,
		var asrPostProcessing: List<ReplaceWord>? = null,
		var passThroughParams: Map<String, Any>?,
	) {
		/**
		 * The builder defaults match the constructor defaults. The constructor's passThroughParams
		 * has no default, so direct construction must pass it, while build() supplies null when it
		 * was never set.
		 */
		class Builder {
			private var type = "AudioOnly"
			private var mode: String? = null
			private var audioFormat = "pcm"
			private var passThroughParams: Map<String, Any>? = null
			private var vocabularyId: String? = null
			private var asrPostProcessing: List<ReplaceWord>? = null

			fun type(type: String) = apply { this.type = type }
			fun mode(mode: String?) = apply { this.mode = mode }
			fun audioFormat(audioFormat: String) = apply { this.audioFormat = audioFormat }
			fun passThroughParams(passThroughParams: Map<String, Any>?) = apply {
				this.passThroughParams = passThroughParams
			}
			fun vocabularyId(vocabularyId: String?) = apply { this.vocabularyId = vocabularyId }
			fun asrPostProcessing(asrPostProcessing: List<ReplaceWord>?) = apply {
				this.asrPostProcessing = asrPostProcessing
			}

			fun build() = UpStream(
				type = type,
				mode = mode,
				audioFormat = audioFormat,
				vocabularyId = vocabularyId,
				asrPostProcessing = asrPostProcessing,
				passThroughParams = passThroughParams
			)
		}

		companion object {
			@JvmStatic
			fun builder(): Builder = Builder()
		}

		/**
		 * In the JSON path a ReplaceWord falls into the reflection branch, so its keys are the
		 * Kotlin field names (source, target, matchMode) rather than snake_case. A null field is
		 * dropped, because JSONObject.put with a null value removes the key.
		 */
		data class ReplaceWord(
			var source: String? = null,
			var target: String? = null,
			var matchMode: String? = null
		) {
			/**
			 * Unlike the other section types there is no companion builder() here, so callers
			 * create this Builder directly.
			 */
			class Builder {
				private var source: String? = null
				private var target: String? = null
				private var matchMode: String? = null

				fun source(source: String?) = apply { this.source = source }
				fun target(target: String?) = apply { this.target = target }
				fun matchMode(matchMode: String?) = apply { this.matchMode = matchMode }
				fun build() = ReplaceWord(source, target, matchMode)
			}
		}
	}

	/**
	 * downstream input
	 */
	data class DownStream(
		val voice: String? = null,
		val sampleRate: Int = 24000,
		val intermediateText: String = "transcript",
		val debug: Boolean = false,
		val type: String = "Audio",
		val audioFormat: String = "pcm",
		var volume: Int = 50,
		var speechRate: Int = 100,
		var pitchRate: Int = 100,
		var passThroughParams: Map<String, Any>? = null,
	) {
		/**
		 * Defaults are 24000 for sample rate, 50 for volume and 100 for speech and pitch rate.
		 * They match the constructor defaults, and no range check is applied to any of them.
		 */
		class Builder {
			private var voice: String? = null
			private var sampleRate = 24000
			private var intermediateText = "transcript"
			private var debug = false
			private var type = "Audio"
			private var audioFormat = "pcm"
			private var volume = 50
			private var speechRate = 100
			private var pitchRate = 100
			private var passThroughParams:Map<String, Any>? = null

			fun voice(voice: String?) = apply { this.voice = voice }
			fun sampleRate(sampleRate: Int) = apply { this.sampleRate = sampleRate }
			fun intermediateText(intermediateText: String) = apply {
				this.intermediateText = intermediateText
			}
			fun debug(debug: Boolean) = apply { this.debug = debug }
			fun type(type: String) = apply { this.type = type }
			fun audioFormat(audioFormat: String) = apply {
				this.audioFormat = audioFormat
			}
			fun volume(volume: Int) = apply { this.volume = volume }
			fun speechRate(speechRate: Int) = apply { this.speechRate = speechRate }
			fun pitchRate(pitchRate: Int) = apply { this.pitchRate = pitchRate }
			fun passThroughParams(passThroughParams: Map<String, Any>?) = apply {
				this.passThroughParams = passThroughParams
			}
			fun build() = DownStream(
				voice = voice,
				sampleRate = sampleRate,
				intermediateText = intermediateText,
				debug = debug,
				type = type,
				audioFormat = audioFormat,
				volume = volume,
				speechRate = speechRate,
				pitchRate = pitchRate,
				passThroughParams = passThroughParams
			)
		}

		companion object {
			@JvmStatic
			fun builder(): Builder = Builder()
		}
	}

	/**
	 * client information
	 */
	data class ClientInfo(
		val userId: String? = null,
		val device: Device? = null,
		val network: Network? = null,
		val location: Locations? = null,
		val status: Any? = null,
		var activeForegroundApp: String? = null,
		var passThroughParams: Map<String, Any>? = null
	) {
		class Builder {
			private var userId: String? = null
			private var device: Device? = null
			private var network: Network? = null
			private var location: Locations? = null
			private var status: Any? = null
			private var activeForegroundApp: String? = null
			private var passThroughParams: Map<String, Any>? = null

			fun userId(userId: String?) = apply { this.userId = userId }
			fun device(device: Device?) = apply { this.device = device }
			fun network(network: Network?) = apply { this.network = network }
			fun location(location: Locations?) = apply { this.location = location }
			fun status(status: Any?) = apply { this.status = status }
			fun activeForegroundApp(activeForegroundApp: String?) = apply {
				this.activeForegroundApp = activeForegroundApp
			}
			fun passThroughParams(passThroughParams: Map<String, Any>?) = apply {
				this.passThroughParams = passThroughParams
			}

			/**
			 * The arguments are passed by position, so this order must follow the ClientInfo
			 * constructor parameter order.
			 */
			fun build() = ClientInfo(
				userId, device, network, location, status, activeForegroundApp, passThroughParams
			)
		}

		companion object {
			@JvmStatic
			fun builder(): Builder = Builder()
		}

		/**
		 * Latitude and longitude are strings and are emitted unchanged; no numeric parsing takes
		 * place.
		 */
		data class Locations(
			val cityName: String? = null,
			val latitude: String? = null,
			val longitude: String? = null
		) {
			class Builder {
				private var cityName: String? = null
				private var latitude: String? = null
				private var longitude: String? = null

				fun cityName(cityName: String?) = apply { this.cityName = cityName }
				fun latitude(latitude: String?) = apply { this.latitude = latitude }
				fun longitude(longitude: String?) = apply { this.longitude = longitude }
				fun build() = Locations(cityName, latitude, longitude)
			}

			companion object {
				@JvmStatic
				fun builder(): Builder = Builder()
			}
		}

		data class Network(val ip: String? = null) {
			class Builder {
				private var ip: String? = null
				fun ip(ip: String?) = apply { this.ip = ip }
				fun build() = Network(ip)
			}

			companion object {
				@JvmStatic
				fun builder(): Builder = Builder()
			}
		}

		data class Device(val uuid: String? = null) {
			class Builder {
				private var uuid: String? = null
				fun uuid(uuid: String?) = apply { this.uuid = uuid }
				fun build() = Device(uuid)
			}

			companion object {
				@JvmStatic
				fun builder(): Builder = Builder()
			}
		}
	}

	/**
	 * Has no state, so every instance serialises the same way, as an empty map.
	 */
	class DialogAttributes {
		class Builder {
			fun build() = DialogAttributes()
		}

		companion object {
			@JvmStatic
			fun builder(): Builder = Builder()
		}
	}

	/**
	 * Every Any? field is stored untouched by getParameters. The conversion to JSON happens only
	 * later, in convertValueToJsonCompatible.
	 */
	data class BizParams(
		val userDefinedParams: Any? = null,
		val userDefinedTokens: Any? = null,
		val toolPrompts: Any? = null,
		var videos: Any? = null,
		val userQueryParams: Any? = null,
		val userPromptParams: Any? = null,
		var userCustomParams: Map<String, Any>? = null,
		var commandResults: Any? = null
	) {
		class Builder {
			private var userDefinedParams: Any? = null
			private var userDefinedTokens: Any? = null
			private var toolPrompts: Any? = null
			private var videos: Any? = null
			private var userQueryParams: Any? = null
			private var userPromptParams: Any? = null
			private var userCustomParams: Map<String, Any>? = null
			private var commandResults: Any? = null

			fun userDefinedParams(userDefinedParams: Any?) = apply { this.userDefinedParams = userDefinedParams }
			fun userDefinedTokens(userDefinedTokens: Any?) = apply { this.userDefinedTokens = userDefinedTokens }
			fun toolPrompts(toolPrompts: Any?) = apply { this.toolPrompts = toolPrompts }
			fun videos(videos: Any?) = apply { this.videos = videos }
			fun userQueryParams(userQueryParams: Any?) = apply { this.userQueryParams = userQueryParams }
			fun userPromptParams(userPromptParams: Any?) = apply { this.userPromptParams = userPromptParams }
			fun userCustomParams(userCustomParams: Map<String, Any>?) = apply { this.userCustomParams = userCustomParams }
			fun commandResults(commandResults: Any?) = apply { this.commandResults = commandResults }
			fun build() = BizParams(
				userDefinedParams,
				userDefinedTokens,
				toolPrompts,
				videos,
				userQueryParams,
				userPromptParams,
				userCustomParams,
				commandResults
			)
		}

		companion object {
			@JvmStatic
			fun builder(): Builder = Builder()
		}
	}

	/**
	 * The directive defaults to "Start" and is never null, so getInputs always writes it as given.
	 */
	data class CustomInput(
		val workspaceId: String? = null,
		val appId: String? = null,
		val directive: String = "Start",
		val dialogId: String? = null,
		val text: String? = null,
		val type: String? = null
	) {
		class Builder {
			private var workspaceId: String? = null
			private var appId: String? = null
			private var directive: String = "Start"
			private var dialogId: String? = null
			private var text: String? = null
			private var type: String? = null

			fun workspaceId(workspaceId: String?) = apply { this.workspaceId = workspaceId }
			fun appId(appId: String?) = apply { this.appId = appId }
			fun directive(directive: String) = apply { this.directive = directive }
			fun dialogId(dialogId: String?) = apply { this.dialogId = dialogId }
			fun text(text: String?) = apply { this.text = text }
			fun type(type: String?) = apply { this.type = type }
			fun build() = CustomInput(workspaceId, appId, directive, dialogId, text, type)
		}

		companion object {
			@JvmStatic
			fun builder(): Builder = Builder()
		}
	}

	/**
	 * Bundles images, bizParams and clientInfo into one value; no method in this class reads it.
	 */
	data class UpdateParams(
		val images: List<Any>? = null,
		val bizParams: BizParams? = null,
		val clientInfo: ClientInfo? = null
	) {
		class Builder {
			private var images: List<Any>? = null
			private var bizParams: BizParams? = null
			private var clientInfo: ClientInfo? = null

			fun images(images: List<Any>?) = apply { this.images = images }
			fun bizParams(bizParams: BizParams?) = apply { this.bizParams = bizParams }
			fun clientInfo(clientInfo: ClientInfo?) = apply { this.clientInfo = clientInfo }
			fun build() = UpdateParams(images, bizParams, clientInfo)
		}

		companion object {
			@JvmStatic
			fun builder(): Builder = Builder()
		}
	}

	/**
	 * Builder for MultiModalRequestParam
	 */
	class Builder {
		private var upStream: UpStream? = null
		private var downStream: DownStream? = null
		private var dialogAttributes: DialogAttributes? = null
		private var clientInfo: ClientInfo? = null
		private var bizParams: BizParams? = null
		private var customInput: CustomInput? = null
		private var images: List<Any>? = null

		fun upStream(upStream: UpStream?) = apply { this.upStream = upStream }
		fun downStream(downStream: DownStream?) = apply { this.downStream = downStream }
		fun dialogAttributes(dialogAttributes: DialogAttributes?) = apply { this.dialogAttributes = dialogAttributes }
		fun clientInfo(clientInfo: ClientInfo?) = apply { this.clientInfo = clientInfo }
		fun bizParams(bizParams: BizParams?) = apply { this.bizParams = bizParams }
		fun customInput(customInput: CustomInput?) = apply { this.customInput = customInput }
		fun images(images: List<Any>?) = apply { this.images = images }

		/**
		 * The built object refers to the same section instances the builder holds. Two build()
		 * calls therefore share sections, and a change to a var such as DownStream.volume shows in
		 * both.
		 */
		fun build(): MultiModalRequestParam {
			val multiModalRequestParam = MultiModalRequestParam()
			multiModalRequestParam.upStream = upStream
			multiModalRequestParam.downStream = downStream
			multiModalRequestParam.dialogAttributes = dialogAttributes
			multiModalRequestParam.clientInfo = clientInfo
			multiModalRequestParam.bizParams = bizParams
			multiModalRequestParam.customInput = customInput
			multiModalRequestParam.images = images
			return multiModalRequestParam
		}
	}

	/**
	 * Returns the message parameters Map.
	 */
    fun getParameters(): Map<String, Any> {
		// Each section is written only when it is non-null, so an empty request gives an empty
		// map.
		val parameters = mutableMapOf<String, Any>()
        upStream?.let {
			val upstreamMap = mutableMapOf<String, Any>()
			// The order of puts sets precedence. passThroughParams is merged after type, mode and
			// audio_format, so it can override them: {"audio_format":"opus"} replaces the default
			// "pcm". vocabulary_id and asr_post_processing are written later and win over
			// pass-through keys with the same name.
			upstreamMap[CONST_NAME_UP_STREAM_TYPE] = it.type
			it.mode?.let { mode -> upstreamMap[CONST_NAME_UP_STREAM_MODE] = mode }
			upstreamMap[CONST_NAME_UP_STREAM_AUDIO_FORMAT] = it.audioFormat
			it.passThroughParams?.let { upstreamMap.putAll(it) }
			it.vocabularyId?.let { upstreamMap[CONST_NAME_UP_STREAM_VOCABULARY_ID] = it }
			it.asrPostProcessing?.let {
				val replaceWords = mutableMapOf<String, Any?>()
				// This wraps the list as {"replace_words": [...]}; the literal matches
				// CONST_NAME_UP_STREAM_REPLACE_WORDS. An empty list is still emitted.
				replaceWords["replace_words"] = it
				upstreamMap[CONST_NAME_UP_STREAM_ASR_POST_PROCESSING] = replaceWords
			}
			parameters[CONST_NAME_UP_STREAM] = upstreamMap
		}

		downStream?.let {
			val downstreamMap = mutableMapOf<String, Any>()
			it.voice?.let { downstreamMap[CONST_NAME_DOWN_STREAM_VOICE] = it }
			// Every non-null field is always written, even when it still holds its default. The
			// pass-through entries merged at the end can overwrite any of them, voice included.
			downstreamMap[CONST_NAME_DOWN_STREAM_SAMPLE_RATE] = it.sampleRate
			downstreamMap[CONST_NAME_DOWN_STREAM_INTERMEDIATE_TEXT] = it.intermediateText
			downstreamMap[CONST_NAME_DOWN_STREAM_DEBUG] = it.debug
			downstreamMap[CONST_NAME_DOWN_STREAM_TYPE] = it.type
			downstreamMap[CONST_NAME_DOWN_STREAM_AUDIO_FORMAT] = it.audioFormat
			downstreamMap[CONST_NAME_DOWN_STREAM_VOLUME] = it.volume
			downstreamMap[CONST_NAME_DOWN_STREAM_SPEECH_RATE] = it.speechRate
			downstreamMap[CONST_NAME_DOWN_STREAM_PITCH_RATE] = it.pitchRate
			it.passThroughParams?.let {downstreamMap.putAll(it)}
			parameters[CONST_NAME_DOWN_STREAM] = downstreamMap
		}

		dialogAttributes?.let {
			val dialogAttributesMap = mutableMapOf<String, Any>()

			// Always an empty object, because DialogAttributes carries no data.
			parameters[CONST_NAME_DIALOG_ATTRIBUTES] = dialogAttributesMap
		}

		clientInfo?.let {
			val clientInfoMap = mutableMapOf<String, Any>()
			it.userId?.let { clientInfoMap[CONST_NAME_CLIENT_INFO_USER_ID] = it }
			// A device whose uuid is null still yields "device": {}; network and location behave
			// the same way.
			it.device?.let {
				val deviceMap = mutableMapOf<String, Any>()
				it.uuid?.let { deviceMap[CONST_NAME_CLIENT_INFO_DEVICE_UUID] = it }
				clientInfoMap[CONST_NAME_CLIENT_INFO_DEVICE] = deviceMap
			}
			it.network?.let {
				val networkMap = mutableMapOf<String, Any>()
				it.ip?.let { networkMap[CONST_NAME_CLIENT_INFO_NETWORK_IP] = it }
				clientInfoMap[CONST_NAME_CLIENT_INFO_NETWORK] = networkMap
			}
			it.location?.let {
				val locationMap = mutableMapOf<String, Any>()
				it.cityName?.let { locationMap[CONST_NAME_CLIENT_INFO_LOCATION_CITY_NAME] = it }
				it.latitude?.let { locationMap[CONST_NAME_CLIENT_INFO_LOCATION_LATITUDE] = it }
				it.longitude?.let { locationMap[CONST_NAME_CLIENT_INFO_LOCATION_LONGITUDE] = it}
				clientInfoMap[CONST_NAME_CLIENT_INFO_LOCATION] = locationMap
			}
			it.activeForegroundApp?.let { clientInfoMap[CONST_NAME_CLIENT_INFO_ACTIVE_FOREGROUND_APP] = it }
			// Pass-through entries can override user_id, device, network, location and
			// active_foreground_app. status is written afterwards, so a non-null status always
			// wins over a pass-through "status".
			it.passThroughParams?.let { clientInfoMap.putAll(it) }
			it.status?.let { clientInfoMap[CONST_NAME_CLIENT_INFO_STATUS] = it }
			parameters[CONST_NAME_CLIENT_INFO] = clientInfoMap
		}

		bizParams?.let {
			val bizParamsMap = mutableMapOf<String, Any>()
			it.userDefinedParams?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_DEFINED_PARAMS] = it }
			it.userDefinedTokens?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_DEFINED_TOKENS] = it}
			it.toolPrompts?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_TOOL_PROMPTS] = it }
			it.videos?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_VIDEOS] = it }
			it.userQueryParams?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_QUERY_PARAMS] = it }
			it.userPromptParams?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_USER_PROMPT_PARAMS] = it }
			// userCustomParams is merged flat into biz_params, not nested under its own key. It
			// can overwrite the keys written before it, but not command_results, which is written
			// afterwards.
			it.userCustomParams?.let {if(it.isNotEmpty()) bizParamsMap.putAll(it) }
			it.commandResults?.let { bizParamsMap[CONST_NAME_BIZ_PARAMS_COMMAND_RESULTS] = it}
			parameters[CONST_NAME_BIZ_PARAMS] = bizParamsMap
		}

		// The list is stored as given; it is not copied or checked.
		images?.let { parameters[CONST_NAME_IMAGES] = it }
        return parameters
    }

	/**
	 * Returns inputs map
	 */
	fun getInputs(): Map<String, Any> {
		// Without customInput this returns an empty map.
		val inputs = mutableMapOf<String, Any>()
		// When customInput is set, all six keys are always present and any null value becomes "".
		// The elvis branches work because each let lambda ends in an assignment and so returns
		// Unit, which is non-null; put runs only when the field itself is null.
		customInput?.let { input ->
			input.text?.let { inputs[CONST_NAME_TEXT] = it } ?: inputs.put(CONST_NAME_TEXT, "")
			input.appId?.let { inputs[CONST_NAME_APP_ID] = it } ?: inputs.put(CONST_NAME_APP_ID, "")
			inputs[CONST_NAME_DIRECTIVE] = input.directive
			input.dialogId?.let { inputs[CONST_NAME_DIALOG_ID] = it} ?: inputs.put(CONST_NAME_DIALOG_ID, "")
			input.type?.let { inputs[CONST_NAME_TYPE] = it } ?: inputs.put(CONST_NAME_TYPE, "")
			input.workspaceId?.let { inputs[CONST_NAME_WORKSPACE_ID] = it } ?: inputs.put(CONST_NAME_WORKSPACE_ID, "")
		}
		return inputs
	}

	/**
	 * Converts parameters to JSONObject.
	 */
    fun getParametersAsJson(): JSONObject {
        // Each top-level value is a map or the images list, and is converted recursively before
        // being put.
        val parameters = getParameters()
        return JSONObject().apply {
            for ((key, value) in parameters) {
                put(key, convertValueToJsonCompatible(value))
            }
        }
    }

    /**
     * Maps become JSONObject with keys taken from toString(), and null keys are skipped. Lists
     * become JSONArray. JSON types, numbers, booleans, strings and null pass through unchanged,
     * and any other value, including a Set or an array, goes through reflection.
     */
    private fun convertValueToJsonCompatible(value: Any?): Any? {
        return when (value) {
            is Map<*, *> -> JSONObject().apply {
                for ((k, v) in value) {
                    if (k != null) {
                        put(k.toString(), convertValueToJsonCompatible(v))
                    }
                }
            }
            is List<*> -> JSONArray().apply {
                for (item in value) {
                    put(convertValueToJsonCompatible(item))
                }
            }
            is JSONObject, is JSONArray, is Number, is Boolean, is String, null -> value
			else -> {
				// Serialize arbitrary objects using reflection
				val json = JSONObject()
				// declaredFields covers only the value's own class, so inherited fields are not
				// emitted.
				val fields = value.javaClass.declaredFields
				for (field in fields) {
					// The check skips static fields of enums, and static fields whose type can
					// hold the value itself, such as a singleton INSTANCE field. Without it,
					// following such a field would recurse into the same object again.
					if (Modifier.isStatic(field.modifiers) && (value is Enum<*> || field.type.isAssignableFrom(value.javaClass))) continue
					try {
						// If access is denied, or the nested conversion throws, the exception is
						// swallowed and only that field is left out of the object.
						field.isAccessible = true
						val fieldValue = field.get(value)
						json.put(field.name, convertValueToJsonCompatible(fieldValue))
					} catch (_: Exception) {
						// Skip fields that cannot be read or serialized
					}
				}
				json
            }
        }
    }

    /**
     * After this call getParameters and getInputs both return empty maps until sections are set
     * again.
     */
    fun clearParameters() {
		upStream = null
		downStream = null
		clientInfo = null
		customInput = null
		bizParams = null
		dialogAttributes = null
		images = null
    }

	/**
	 * Several constants share the value "type", but they sit in different nested maps (upstream,
	 * downstream, inputs), so the keys never collide with each other.
	 */
	companion object {
		const val CONST_NAME_UP_STREAM = "upstream"
		const val CONST_NAME_UP_STREAM_TYPE = "type"
		const val CONST_NAME_UP_STREAM_MODE = "mode"
		const val CONST_NAME_UP_STREAM_AUDIO_FORMAT = "audio_format"
		const val CONST_NAME_UP_STREAM_VOCABULARY_ID = "vocabulary_id"
		const val CONST_NAME_UP_STREAM_ASR_POST_PROCESSING = "asr_post_processing"
		const val CONST_NAME_UP_STREAM_REPLACE_WORDS = "replace_words"
		const val CONST_NAME_DOWN_STREAM = "downstream"
		const val CONST_NAME_DOWN_STREAM_VOICE = "voice"
		const val CONST_NAME_DOWN_STREAM_SAMPLE_RATE = "sample_rate"
		const val CONST_NAME_DOWN_STREAM_INTERMEDIATE_TEXT = "intermediate_text"
		const val CONST_NAME_DOWN_STREAM_DEBUG = "debug"
		const val CONST_NAME_DOWN_STREAM_TYPE = "type"
		const val CONST_NAME_DOWN_STREAM_AUDIO_FORMAT = "audio_format"
		const val CONST_NAME_DOWN_STREAM_VOLUME = "volume" 
		const val CONST_NAME_DOWN_STREAM_SPEECH_RATE = "speech_rate"
		const val CONST_NAME_DOWN_STREAM_PITCH_RATE = "pitch_rate"
		const val CONST_NAME_DIALOG_ATTRIBUTES = "dialog_attributes"
		const val CONST_NAME_DIALOG_ATTRIBUTES_VOCABULARY_ID = "vocabulary_id"
		const val CONST_NAME_DIALOG_ATTRIBUTES_AGENT_ID = "agent_id"
		const val CONST_NAME_DIALOG_ATTRIBUTES_PROMPT = "prompt"
		const val CONST_NAME_CLIENT_INFO = "client_info"
		const val CONST_NAME_CLIENT_INFO_USER_ID = "user_id"
		const val CONST_NAME_CLIENT_INFO_NETWORK = "network"
		const val CONST_NAME_CLIENT_INFO_LOCATION = "location"
		const val CONST_NAME_CLIENT_INFO_LOCATION_LATITUDE = "latitude"
		const val CONST_NAME_CLIENT_INFO_LOCATION_LONGITUDE = "longitude"
		const val CONST_NAME_CLIENT_INFO_LOCATION_CITY_NAME = "city_name"
		const val CONST_NAME_CLIENT_INFO_ACTIVE_FOREGROUND_APP = "active_foreground_app"
		const val CONST_NAME_CLIENT_INFO_STATUS = "status"
		const val CONST_NAME_CLIENT_INFO_NETWORK_IP = "ip"
		const val CONST_NAME_CLIENT_INFO_DEVICE = "device"
		const val CONST_NAME_CLIENT_INFO_DEVICE_UUID = "uuid"
		const val CONST_NAME_BIZ_PARAMS = "biz_params"
		const val CONST_NAME_BIZ_PARAMS_USER_DEFINED_PARAMS = "user_defined_params"
		const val CONST_NAME_BIZ_PARAMS_USER_DEFINED_TOKENS = "user_defined_tokens"
		const val CONST_NAME_BIZ_PARAMS_TOOL_PROMPTS = "tool_prompts"
		const val CONST_NAME_BIZ_PARAMS_USER_QUERY_PARAMS = "user_query_params"
		const val CONST_NAME_BIZ_PARAMS_USER_PROMPT_PARAMS = "user_prompt_params"
		const val CONST_NAME_BIZ_PARAMS_COMMAND_RESULTS = "command_results"
		const val CONST_NAME_BIZ_PARAMS_VIDEOS = "videos"
		const val CONST_NAME_IMAGES = "images"
		const val CONST_NAME_DIRECTIVE = "directive"
		const val CONST_NAME_APP_ID = "app_id"
		const val CONST_NAME_DIALOG_ID = "dialog_id"
		const val CONST_NAME_TYPE = "type"
		const val CONST_NAME_WORKSPACE_ID = "workspace_id"
		const val CONST_NAME_TEXT = "text"
		const val CONST_AUDIO_FORMAT_PCM = "pcm"

		@JvmStatic
		fun builder(): Builder {
			return Builder()
		}
	}
}
